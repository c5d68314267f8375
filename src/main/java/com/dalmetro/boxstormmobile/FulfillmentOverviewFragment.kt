package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.adapters.FulfillmentItemAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.Fulfillment
import com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentItem
import com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentLine
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.util.DrawableHelper
import com.dalmetro.boxstormmobile.util.Util
import com.google.android.material.snackbar.Snackbar
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.math.BigDecimal

class FulfillmentOverviewFragment: BxFragment() {
    private var _activity : BxActivity? = null
    var fulfillmentDate: CalendarDay = CalendarDay.today()

    companion object {
        fun newInstance() : FulfillmentOverviewFragment{
            return FulfillmentOverviewFragment()
        }
    }

    /**
     * The adapter calls this when selections change. Finish is shown unless a tracked item would
     * be fulfilled, which needs the Next step for tracking.
     */
    private val checkOptionMenuChange: () -> Unit = f@{
        val activity = activity ?: return@f
        val act = activity as FulfillmentActivity?
        val recycler = activity.findViewById<RecyclerView>(R.id.fulfillment_data)
        val adapter = recycler.adapter as FulfillmentItemAdapter

        if (adapter.willFulfillTrackedItem()) {
            // The cast above throws if the host is another activity type, and these calls throw if
            // it is null.
            act!!.showMenuItemNext()
        }
        else {
            act!!.showMenuItemFinish()
        }
    }

    /**
     * If nothing was picked yet, the calendar is seeded with its current date so confirming always
     * yields a date.
     */
    private val selectDateHandler = { _: View ->
        val datePicker = requireView().findViewById<MaterialCalendarView>(R.id.fulfillment_date_picker)
        datePicker.selectedDate = datePicker.selectedDate ?: datePicker.currentDate

        val activity = activity
        if (activity != null) {
            val dropdown = activity.findViewById<FrameLayout>(R.id.fulfillment_date_dropdown)
            dropdown.visibility = View.VISIBLE

            // Each opening installs a fresh listener that replaces the previous one.
            activity.findViewById<Button>(R.id.fulfillment_date_picker_button)
                .setOnClickListener {
                    // If no date is selected, the previous fulfillment date is kept.
                    fulfillmentDate = activity.findViewById<MaterialCalendarView>(R.id.fulfillment_date_picker)
                        .selectedDate ?: fulfillmentDate

                    // set date on label
                    activity.findViewById<TextView>(R.id.fulfillment_date).text = Util.toBSDateString(fulfillmentDate)

                    // hide dropdown
                    activity.findViewById<FrameLayout>(R.id.fulfillment_date_dropdown).visibility = View.GONE
                }
        }
    }

    private val clearQuantitiesHandler = { _: View ->
        val recycler = requireView().findViewById<RecyclerView>(R.id.fulfillment_data)
        val adapter = recycler.adapter as FulfillmentItemAdapter
        adapter.clearQuantities()
    }

    private val checkboxChangedHandler = { _: CompoundButton, isChecked: Boolean ->
        val recycler = requireView().findViewById<RecyclerView>(R.id.fulfillment_data)
        val adapter = recycler.adapter as FulfillmentItemAdapter
        if (isChecked) adapter.checkAll() else adapter.uncheckAll()
    }

    //----------------------------------------------------------------------------------------------
    // Fragment lifecycle methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onOptionsItemSelected is never called for the Finish and Next items.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_fulfillment_overview, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The cast throws if the host is not a BxActivity.
        _activity = activity as BxActivity
        _activity?.let { activity ->
            // init icons for date selector dropdown
            val iconDrawable = DrawableHelper.withContext(activity.applicationContext)
                .withDrawable(R.drawable.ic_chevron_down)
                .withColor(android.R.color.darker_gray)
                .tint()
                .get()

            val fulfillDateIcon = activity.findViewById<ImageView>(R.id.fulfillment_date_icon)
            fulfillDateIcon.setImageDrawable(iconDrawable)

            // Setup date label and handlers; the label shows the date kept, today until one is picked
            activity.findViewById<TextView>(R.id.fulfillment_date).text = Util.toBSDateString(fulfillmentDate)
            activity.findViewById<TextView>(R.id.fulfillment_date).setOnClickListener(selectDateHandler)
            activity.findViewById<ImageView>(R.id.fulfillment_date_icon)
                .setOnClickListener(selectDateHandler)

            // Setup event click handlers for other buttons and checkbox
            activity.findViewById<Button>(R.id.fulfillment_all_qty_btn)
                .setOnClickListener(clearQuantitiesHandler)
            activity.findViewById<CheckBox>(R.id.fulfillment_checkbox)
                .setOnCheckedChangeListener(checkboxChangedHandler)

            // This runs on every onStart, installing a new adapter and reloading the lines, so
            // quantities entered earlier are replaced.
            setupRecyclerView()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val act = activity
        return when (item.itemId) {
            R.id.fulfillment_menu_finish -> {
                if (validateSelectedOrderItems()) {
                    val fulfillAct = act as FulfillmentActivity?
                    fulfillAct?.let {
                        // persist buildFulfillment() to activity
                        // save the fulfillment
                        it.fulfillment = buildFulfillment()
                        it.saveFulfillment()
                    }
                }

                // The menu event is consumed whether or not validation passed. A failed check only
                // shows a snackbar.
                true
            }
            R.id.fulfillment_menu_next -> {
                if (validateSelectedOrderItems()) {
                    val fulfillAct = act as FulfillmentActivity?
                    fulfillAct?.let { ff ->
                        // persist buildFulfillment() to activity
                        ff.fulfillment = buildFulfillment()

                        // go to tracking fragment
                        prepareTrackingFragments()
                        // Tracking starts at the first prepared fragment, after the fulfillment
                        // has been stored on the activity.
                        ff.gotoTrackedItemFragment(0)
                    }
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Validate selected order items; checks for available inventory and also
     * makes sure selected qty to fulfill item is valid (between zero and max)
     *
     * @return true if all are valid (fulfill-able)
     */
    private fun validateSelectedOrderItems(): Boolean {
        val recycler = view?.findViewById<RecyclerView>(R.id.fulfillment_data)
        val adapter = recycler?.adapter as FulfillmentItemAdapter?
        adapter?.let {
            val count = it.itemCount
            // The do-while runs its body once before testing, so an empty adapter must return here
            // or get(0) would be called.
            if (count <= 0) return true

            var i = 0
            do {
                val line = it.get(i)
                // check inventory
                if (line.checked
                    && (line.item.itemType == ItemType.INVENTORY || line.item.itemType == ItemType.KIT)) {
                    // A missing quantity counts as zero, so a sale line with no on-hand result
                    // fails the inventory check when a positive quantity is requested. Returns
                    // bring stock back and are not checked.
                    val qtyToFulfill = line.qtyToFulfill ?: Quantity.ZERO
                    val qtyOnHand = line.qtyOnHand ?: Quantity.ZERO
                    if (line.salesOrderLineItemType == SalesOrderLineItemType.SALE && qtyToFulfill.gt(qtyOnHand)) {
                        makeSnackbar(view?.findViewById(R.id.fulfillment_overview)!!,
                            "Not enough Inventory")
                        return false
                    }

                    // check for valid qty to fulfill
                    val qtyTotal = line.qtyTotal ?: Quantity.ZERO

                    // The quantity to fulfill must be above zero and no more than the line total.
                    // The inventory check runs first, so its message wins when both fail.
                    if (qtyToFulfill.gt(qtyTotal) || !qtyToFulfill.gt(Quantity.ZERO)) {
                        makeSnackbar(
                            view?.findViewById(R.id.fulfillment_overview)!!,
                            "Quantity to fulfill must be between zero and the quantity remaining for ${line.item.name}"
                        )
                        return false
                    }
                }
                i++
            } while (i < count)
        }

        return true
    }

    private fun makeSnackbar(v: View, msg: String) {
        // The snackbar stays until the user taps the confirm action.
        val snack = Snackbar.make(v, msg, Snackbar.LENGTH_INDEFINITE)
        snack.setAction(getString(R.string.generic_simple_confirmation)) {
            snack.dismiss()
        }
        snack.show()
    }

    /**
     * Prepares tracking fragments for the Next step in fulfillment
     */
    private fun prepareTrackingFragments() {
        val recycler = view?.findViewById<RecyclerView>(R.id.fulfillment_data)
        val adapter = recycler?.adapter as FulfillmentItemAdapter?
        adapter?.let {
            val count = it.itemCount
            if (count <= 0) return

            val activity = activity as FulfillmentActivity?
            activity?.let { act ->
                var i = 0
                do {
                    val line = it.get(i)

                    if (line.checked && line.item.hasTracking) {
                        // Tracked lines with a missing, zero or negative quantity get no tracking
                        // fragment.
                        if ((line.qtyToFulfill ?: Quantity.ZERO).lte(Quantity.ZERO)) {
                            // In a do-while, continue jumps straight to the condition, so the
                            // index must be advanced first or the loop never ends.
                            i++
                            continue
                        }

                        val qtyToFulfill = line.qtyToFulfill!!
                        // lineIdx is the list size before the add, so it equals the new fragment's
                        // position. orderLineToTracking is appended in the same step, so both
                        // lists share indexes.
                        act.trackingFragments.add(FulfillmentTrackedItemFragment.newInstance(
                            qtyToFulfill = qtyToFulfill.value.toFloat(),
                            fulfillmentLine = line,
                            index = act.trackingFragments.size))

                        // map orderLineID to tracking fragment by index
                        act.orderLineToTracking.add(line.lineItemID!!)
                    }

                    i++
                } while (i < count)
            }
        }
    }

    /**
     * Build Fulfillment object
     */
    private fun buildFulfillment(): Fulfillment {
        val res = Fulfillment()
        // If the picked date cannot be converted, today's date is used instead.
        val date = Util.toDate(fulfillmentDate) ?: Util.parseBSDateString(Util.getNowDateString())

        val act = activity as FulfillmentActivity?
        act?.let { bxAct ->
            res.fulfillmentDate = date
            res.salesOrderID = bxAct.salesOrderID

            val recycler = bxAct.findViewById<RecyclerView>(R.id.fulfillment_data)
            val adapter = recycler?.adapter as FulfillmentItemAdapter?

            adapter?.let {
                val count = it.itemCount
                // The early return still carries the date and sales order ID set above.
                if (count <= 0) return res

                var i = 0
                do {
                    val line = it.get(i)
                    if (line.checked) {
                        val fitem = FulfillmentItem().apply {
                            orderItemID = line.lineItemID
                            fulfillmentQty = Quantity(line.qtyToFulfill)

                            // NOTE lines are always fulfilled with a quantity of one
                            if (line.salesOrderLineItemType === SalesOrderLineItemType.NOTE) {
                                // This overrides the quantity copied from the line just above.
                                fulfillmentQty = Quantity.ONE
                            }

                            // Prepare the log list to hold TrackedItem objects
                            if (line.item.hasTracking) {
                                trackingLogList = ArrayList()
                            }
                        }

                        line.qtyToFulfill?.run {
                            // Lines with a fulfillment qty are added only when it is above zero;
                            // lines without one are always added
                            if (gt(Quantity.ZERO)) {
                                res.orderItemList.add(fitem)
                            }
                        } ?: res.orderItemList.add(fitem)
                    }
                    i++
                } while (i < count)
            }
        }

        return res
    }

    /**
     * Setup our list items and attach event handlers to all of them when applicable
     */
    private fun setupRecyclerView() {
        val act = activity
        act?.let { activity ->
            val manager = LinearLayoutManager(activity) // LayoutManager instance

            requireView().findViewById<RecyclerView>(R.id.fulfillment_data).apply {
                layoutManager = manager
                itemAnimator = DefaultItemAnimator()
                // The adapter gets the menu callback so Finish and Next stay in step with the
                // checked lines.
                adapter = FulfillmentItemAdapter(
                    activity.applicationContext,
                    checkOptionMenuChange
                )
            }

            val recyclerAdapter = requireView().findViewById<RecyclerView>(R.id.fulfillment_data)
                .adapter as FulfillmentItemAdapter
            val orderItems = (activity as FulfillmentActivity).salesOrderLineItems
            // since skipped lines aren't sent to the adapter, we have to adjust our index
            // which is used to update the items qty on hand
            var skipCount = 0
            // preload on hand quantities for sale items; skip other types
            orderItems.forEachIndexed { index, item ->
                val isKit = item.item?.itemType == ItemType.KIT
                // Fulfilled lines and kits never reach the adapter, so kits are not shown here.
                if (item.salesOrderItemStatus != SalesOrderItemStatus.FULFILLED && !isKit) {
                    recyclerAdapter.addLine(FulfillmentLine(item))
                    if (item.salesOrderItemType === SalesOrderLineItemType.SALE) {
                        // Adapter positions skip the fulfilled and kit lines, so the order index
                        // is shifted back by the number skipped so far. For example, with order
                        // lines [fulfilled, sale, sale], the sales at indexes 1 and 2 update
                        // adapter rows 0 and 1.
                        getOnHandQty(item, index - skipCount)
                    }
                } else {
                    skipCount++
                }
            }
        }
    }

    /**
     * Retrieve the on hand qty for this item at this location, then update the input fields
     * for FulfillmentItem at ${idx} with the result
     *
     * @param item SalesOrderLineItem
     * @param idx Int
     */
    private fun getOnHandQty(item: SalesOrderLineItem, idx: Int) {
        _activity?.let { activity ->
            activity.execute(activity.api.getInventoryEvents(
                    item.item?.id!!,
                    true,
                    1e-05,
                    item.pickLocation?.id
                )
            ) { resp ->
                resp.list?.run {
                    // get invEvent from array; set on hand qty to value received from endpoint
                    if (isNotEmpty()) {
                        // Only the first inventory event is read.
                        var onHandQty = this[0].totalLocationQty ?: Quantity.ZERO
                        // multiply onHandQty as necessary to keep it consistent with the OrderQty UOM
                        onHandQty = onHandQty.multiply(BigDecimal(
                            item.getUOMRatio().toString()))
                        // The response arrives later, so the adapter is looked up again here. The
                        // row is updated by the index captured when the request was made.
                        val recycler = activity.findViewById<RecyclerView>(R.id.fulfillment_data)
                        (recycler.adapter as FulfillmentItemAdapter).updateOnHandQty(idx, onHandQty)
                    }
                    else {  // no inventory available; set qty on hand to zero (0)
                        // An empty event list sets on hand to zero, so checked inventory lines
                        // fail validation. A null list leaves the row unchanged.
                        val recycler = activity.findViewById<RecyclerView>(R.id.fulfillment_data)
                        (recycler.adapter as FulfillmentItemAdapter).updateOnHandQty(idx, Quantity.ZERO)
                    }
                }
            }
        }
    }
}
