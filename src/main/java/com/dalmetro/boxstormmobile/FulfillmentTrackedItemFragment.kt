/*
 * One page of a step-by-step tracking assignment hosted by FulfillmentActivity. It takes from its
 * arguments a quantity to assign, a fulfillment line and its page index, then loads the item's
 * inventory event at the pick location and lists that event's positive-quantity tracking logs,
 * grouped by line number. Each entry made through the adapter's callback adds to qtyAssigned,
 * lowers the remaining figure on screen, bounces it and recolors it. The Next or Finish menu
 * action turns the adapter rows into TrackingLog objects and attaches them to this page's order
 * line, then opens the next page or saves the whole fulfillment. parseExtras must run in onCreate,
 * because onCreateView reads fulfillmentLine.
 */
package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalmetro.boxstormmobile.adapters.FulfillTrackedItemAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentLine
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingLog
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingValue
import com.dalmetro.boxstormmobile.constants.BxColor
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.Util

class FulfillmentTrackedItemFragment : BxFragment() {
    /**
     * Target total for this page, read from the arguments, or 0 when the key is absent.
     */
    var qtyToAssign: Float = 0f
    lateinit var fulfillmentLine: FulfillmentLine
    /**
     * Running sum of every delta passed to recalculateQtyRemaining. validateTrackingAssignments
     * compares it against qtyToAssign.
     */
    var qtyAssigned = 0f
    /**
     * Position of this page among the activity's trackingFragments. It chooses the order line in
     * orderLineToTracking and decides between Next and Finish.
     */
    var index = 0

    /**
     * Set once in onCreate. setupRecyclerView uses it to run the API call and to find the list.
     */
    private var _activity: BxActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = activity as BxActivity
        parseExtras()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        // fulfillmentLine is lateinit and is only set by parseExtras when arguments exist, so a
        // fragment created without newInstance fails here.
        activity?.title = "Fulfill - Tracking for ${fulfillmentLine.item.name}"

        return inflater.inflate(R.layout.activity_fulfill_tracking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The container starts pink whatever qtyToAssign is. Only updateQtyToAssignColor, called
        // after an assignment, can turn it mint.
        requireView().findViewById<RelativeLayout>(R.id.fulfill_tracking_qty_to_assign_container).setBackgroundColor(BxColor.lightPink)
        activity?.let {
            // This text is also the store for the remaining amount, because
            // recalculateQtyRemaining parses it back as a Float.
            it.findViewById<TextView>(R.id.fulfill_tracking_qty_to_assign).text = (Util.toShortQuantityString(qtyToAssign, 4))
            setupRecyclerView()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The last page shows Finish and the others show Next. With 3 tracking fragments, index 2
        // gives Finish and index 0 or 1 gives Next.
        val finish = index == (activity as FulfillmentActivity).trackingFragments.size - 1
        (activity as FulfillmentActivity?)?.apply {
            if (finish) {
                showMenuItemFinish()
            } else {
                showMenuItemNext()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Logs are built from the list before the menu item is checked, so a view must exist for
        // any selection; with no list adapter yet there are no logs.
        val trackingLogs = buildTrackingLog()
        when (item.itemId) {
            R.id.fulfillment_menu_finish -> {
                if (validateTrackingAssignments()) {
                    val fulfillmentActivity = activity as FulfillmentActivity? ?: return true
                    for (trackingLog in trackingLogs) {
                        // A row with qty 0 or less comes out of buildTrackingLog with an empty
                        // value list, so Finish skips it here.
                        if (!trackingLog.isNull && trackingLog.trackingValueList.size > 0)
                            fulfillmentActivity.fulfillment.addTrackingLogToOrderItem(fulfillmentActivity.orderLineToTracking[index], trackingLog)
                    }

                    // Save the entire fulfillment
                    fulfillmentActivity.saveFulfillment()
                } else {
                    ToastUtil.showShort(activity?.applicationContext, "All tracking must be assigned before continuing")
                }
                return true
            }
            R.id.fulfillment_menu_next -> {
                if (validateTrackingAssignments()) {
                    val fulfillmentActivity = activity as FulfillmentActivity? ?: return true
                    for (trackingLog in trackingLogs) {
                        // Next filters on a positive changeQty rather than on the value list. That
                        // also leaves out the empty rows.
                        if ((trackingLog.changeQty?.value?.toFloat() ?: 0F) > 0F)
                            fulfillmentActivity.fulfillment.addTrackingLogToOrderItem(fulfillmentActivity.orderLineToTracking[index], trackingLog)
                    }
                    // Unlike Finish, Next does not save here; it only moves to the page at the
                    // next index.
                    fulfillmentActivity.gotoTrackedItemFragment(index + 1)
                } else {
                    ToastUtil.showShort(activity?.applicationContext, "All tracking must be assigned before continuing")
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Example: qtyToAssign 5 with deltas 2.5 and 2.5 gives a difference of 0 and passes, while a
     * total of 4.9999 leaves 0.0001 and fails.
     */
    private fun validateTrackingAssignments(): Boolean {
        // Both over-assignment and under-assignment block moving on. The running totals must match
        // to the four decimals shown, since summed float deltas carry rounding error.
        return Math.abs(qtyToAssign - qtyAssigned) < 0.00005f
    }

    /**
     * Builds one TrackingLog per adapter row, in row order. Rows with qty 0 or less stay in the
     * result but get no changeQty and no tracking values.
     */
    private fun buildTrackingLog(): ArrayList<TrackingLog> {
        val result = ArrayList<TrackingLog>()

        val adapter = requireView().findViewById<ListView>(R.id.fulfill_tracking_tracking_list).adapter as? FulfillTrackedItemAdapter ?: return result
        val n = adapter.values.size
        if (n > 0) {
            for (i in 0..(n - 1)) {
                val trackingLog = TrackingLog()
                val qty = adapter.values[i].toFloat()
                if (qty > 0F) {
                    trackingLog.changeQty = Quantity(qty)
                    // getItem(i) is the group of source logs shown in row i. If row i holds qty 2
                    // and a group of three logs, the result is changeQty 2 with three
                    // TrackingValues.
                    val trackingLogs = adapter.getItem(i)
                    if (trackingLogs != null) {
                        for (log in trackingLogs) {
                            val trackingValue = TrackingValue(log.trackingTypeId, log.trackingValue)
                            trackingLog.trackingValueList.add(trackingValue)
                        }
                    }
                }
                result.add(trackingLog)
            }

        }
        return result
    }

    /**
     * The argument is a delta, not a total. If the screen shows 5 and qty is 2, qtyAssigned grows
     * by 2 and the screen then shows 3; a negative qty raises the remaining amount.
     */
    private val recalculateQtyRemaining = { qty: Float ->
        val view = requireView()

        var remaining = view.findViewById<TextView>(R.id.fulfill_tracking_qty_to_assign).text.toString().toFloat()
        qtyAssigned += qty
        remaining -= qty

        bounce()
        requireView().findViewById<TextView>(R.id.fulfill_tracking_qty_to_assign).text = Util.toShortQuantityString(remaining, 4)

        updateQtyToAssignColor()
    }

    private fun parseExtras() {
        arguments?.let { arguments ->
            qtyToAssign = arguments.getFloat(QTY_TO_ASSIGN, 0f)
            // A non-null cast, so arguments without this key throw.
            fulfillmentLine = arguments.getSerializable(FULFILLMENT_LINE) as FulfillmentLine
            index = arguments.getInt(INDEX)
        }
    }

    /**
     * Runs asynchronously: the adapter is only set inside the response callback. Until then
     * buildTrackingLog finds no adapter and returns an empty list.
     */
    private fun setupRecyclerView() {
        val act = _activity

        act?.let {
            fulfillmentLine.item.id?.let {
                // Only the first event in the response fills the list. With a null item id or a
                // null or empty response list, no adapter is set.
                act.execute(act.api.getInventoryEvents(it, true, 0.00001, fulfillmentLine.pickLocation?.id)) { resp: ListTransformer<InventoryEvent> ->
                    resp.list?.firstOrNull()
                        ?.let {
                            // Group the tracking logs with a positive qty by line number
                            val map = HashMap<Int?, ArrayList<TrackingLog>?>()
                            it.trackingLogList.let { tLogList ->
                                tLogList.forEach { log ->
                                    if ((log.qty ?: 0f) > 0f) {
                                        // Creates the group on first use and then appends the log.
                                        // All logs with a null lineNumber share one group under
                                        // the null key.
                                        map[log.lineNumber?.toInt()] = map[log.lineNumber?.toInt()] ?: arrayListOf()
                                        map[log.lineNumber?.toInt()]?.add(log)
                                    }
                                }
                                // The group order follows HashMap iteration, not line-number
                                // order. filterNotNull converts the nullable values into the
                                // adapter's list type.
                                val itemList: ArrayList<ArrayList<TrackingLog>> = ArrayList(map.values.filterNotNull())

                                // The list is found through the activity rather than the
                                // fragment's view. recalculateQtyRemaining is handed to the
                                // adapter as the callback for entered quantities.
                                act.findViewById<ListView>(R.id.fulfill_tracking_tracking_list).adapter = FulfillTrackedItemAdapter(act.applicationContext, itemList, recalculateQtyRemaining)
                            }
                        }
                }
            }
        }
    }

    //Sets the background of the qty to assign number to pink if tracking is not fully assigned, mint if it is
    internal fun updateQtyToAssignColor() {
        val view = requireView()
        val container = view.findViewById<RelativeLayout>(R.id.fulfill_tracking_qty_to_assign_container)
        // Mint only when the totals match within the tolerance, so both an over-assignment and an
        // under-assignment show pink.
        if (validateTrackingAssignments()) {
            container.setBackgroundColor(BxColor.lightMint)
        } else {
            container.setBackgroundColor(BxColor.lightPink)
        }
    }

    //animates the qty to assign number when a qty is assigned to a tracked item
    internal fun bounce() {
        // Two animations are chained: bounce_up plays first, and its end listener starts
        // bounce_down.
        val animDown = AnimationUtils.loadAnimation(activity?.applicationContext, R.anim.bounce_down)

        val animUp = AnimationUtils.loadAnimation(activity?.applicationContext, R.anim.bounce_up)
        animUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The page may be gone by then, as after a quick Next.
                view?.findViewById<TextView>(R.id.fulfill_tracking_qty_to_assign)?.startAnimation(animDown)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

        })

        // requireView makes this throw if there is no view, unlike the null-safe lookup in the end
        // listener.
        requireView().findViewById<TextView>(R.id.fulfill_tracking_qty_to_assign).startAnimation(animUp)
    }

    companion object {
        private const val QTY_TO_ASSIGN = "QTY_TO_ASSIGN"
        private const val FULFILLMENT_LINE = "FULFILLMENT_LINE"
        private const val INDEX = "INDEX"

        /**
         * Packs the three values into the arguments that parseExtras reads back in onCreate.
         */
        fun newInstance(qtyToFulfill: Float, fulfillmentLine: FulfillmentLine, index: Int) = FulfillmentTrackedItemFragment().apply {
            arguments = Bundle().apply {
                putSerializable(QTY_TO_ASSIGN, qtyToFulfill)
                putSerializable(FULFILLMENT_LINE, fulfillmentLine)
                putInt(INDEX, index)
            }
        }
    }
}
