/*
 * Shows the line items of the sales order held by SalesOrderEditActivity in a RecyclerView and
 * lets the user add, edit and replace them. Each change is written to both the activity's
 * salesOrder.salesOrderItemList and lineItemListAdapter, so the two must be updated together. A
 * floating action button menu opens on the first tap of the sale button, with staggered fades, and
 * its secondary buttons create sale, credit return, misc sale, misc credit, flat rate tax or note
 * lines. Notes are edited in a dialog inside this fragment. Every other type goes through
 * ItemActivity or LineItemActivity and comes back through onActivityResult, with editPosition
 * remembering which row an edit targets.
 */
package com.dalmetro.boxstormmobile.fragments

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.ItemActivity
import com.dalmetro.boxstormmobile.LineItemActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.SalesOrderEditActivity
import com.dalmetro.boxstormmobile.adapters.SalesOrderItemAdapter
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SalesOrderEditItemsFragment : BxFragment() {
    /**
     * Assigned in onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lineItemListAdapter: SalesOrderItemAdapter
    /**
     * True between animateOpenMenu and animateCloseMenu. The sale button and the list's touch
     * listener read it to decide whether to open, close or launch.
     */
    private var fabMenuIsOpen = false
    /**
     * Length of each fade, in milliseconds, used by fadeIn, fadeOut and the sale label animation.
     */
    private val MENU_OPEN_DURATION: Long = 120
    /**
     * Extra start delay per menu slot. Slot 4 waits 4 × 20 = 80 ms and finishes at 80 + 120 = 200
     * ms, so the buttons cascade one after another.
     */
    private val MENU_DELAY_DURATION: Long = 20
    /**
     * Adapter row currently being edited. -1 means no edit is pending. It is reset to -1 after
     * each completed edit.
     */
    private var editPosition: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        Log.d("EditGeneralFragment", "Creating view...")
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sales_order_edit_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("EditGeneralFragment", "View created")
        super.onViewCreated(view, savedInstanceState)

        // recycler view setup
        requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).itemAnimator = DefaultItemAnimator()
        // The adapter receives this fragment so it can call back into it, for example through
        // editLineItem.
        lineItemListAdapter = SalesOrderItemAdapter(activity as FragmentActivity, this, true)

        (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList?.let { if (it.size > 1) it.sortBy { line -> line.lineNumber } }
        (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList?.forEach { lineItemListAdapter.addLineItem(it) }
        requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).adapter = lineItemListAdapter

        // Runs at startup to put the secondary buttons and labels in their hidden, disabled state
        // and to set fabMenuIsOpen to false before any handler can fire.
        animateCloseMenu()
        initializeFABHandlers()
        // Returning false leaves the touch unconsumed, so scrolling and item clicks still work
        // while the menu closes.
        requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).setOnTouchListener { v: View, event: MotionEvent ->
            // if the menu is open and we're touching outside the menu, we want to close the menu
            if (fabMenuIsOpen)
                animateCloseMenu()
            false
        }
    }

    /**
     * Public entry for editing the row at position. The position is stored first because the
     * result arrives later, asynchronously, in onActivityResult or the note dialog.
     */
    fun editLineItem(position: Int, lineItem: SalesOrderLineItem) {
        editPosition = position

        // Notes are edited inline in a dialog. Every other type opens LineItemActivity under
        // request code EDIT_SO_LINE_ITEM.
        if (lineItem.salesOrderItemType === SalesOrderLineItemType.NOTE) {
            // The existing note object is passed in, so the dialog edits it and then replaces the
            // row at editPosition.
            launchNoteEditDialog(lineItem)
        } else {
            val intent = Intent(context, LineItemActivity::class.java)
            var bundle = Bundle()
            bundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
            // Only locations whose root parent's id equals the order's locationId are sent. They
            // are sent as an array.
            bundle.putSerializable("ALL_LOCATIONS_LIST", (activity as SalesOrderEditActivity).locations.filter {
                val rootLocation = it.rootParentLocation
                rootLocation?.id == (activity as SalesOrderEditActivity).salesOrder.locationId
            }.toTypedArray())
            intent.putExtras(bundle)
            startActivityForResult(intent, IntentCode.EDIT_SO_LINE_ITEM)
        }
    }

    /**
     * Results with any code other than RESULT_OK are ignored. A cancelled edit therefore leaves
     * editPosition set to the old row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            // The returned item is a deserialized copy, not the object that was sent, which is why
            // it replaces the old entry rather than updating it.
            val newLineItem: SalesOrderLineItem = data?.extras?.getSerializable("SALES_ORDER_LINE_ITEM") as SalesOrderLineItem

            // Makes sure the order has a list before either branch adds or replaces an item.
            if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null)
                (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList = ArrayList<SalesOrderLineItem>()

            // CREATE_SO_LINE_ITEM marks a new line item that gets appended; EDIT_SO_LINE_ITEM marks
            // an edit of the row at editPosition that replaces it in place. The list was made
            // non-null just above, so both branches have a target.
            when (requestCode) {
                IntentCode.CREATE_SO_LINE_ITEM -> {
                    // Both branches stamp the order id and reset the status to UNFULFILLED,
                    // whatever the launched activity returned.
                    newLineItem.salesOrderId = (activity as SalesOrderEditActivity).salesOrder.id
                    newLineItem.salesOrderItemStatus = SalesOrderItemStatus.UNFULFILLED
                    (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.add(newLineItem)
                    // The item is added to both the order list and the adapter so that the two
                    // stay the same length.
                    lineItemListAdapter.addLineItem(newLineItem)
                    lineItemListAdapter.notifyDataSetChanged()
                    // The scroll is posted so it runs after the RecyclerView has laid out the new
                    // row. With 5 rows it scrolls to index 4.
                    requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).post { requireView().findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).scrollToPosition(lineItemListAdapter.itemCount - 1) }
                }
                IntentCode.EDIT_SO_LINE_ITEM -> {
                    newLineItem.salesOrderId = (activity as SalesOrderEditActivity).salesOrder.id
                    newLineItem.salesOrderItemStatus = SalesOrderItemStatus.UNFULFILLED
                    (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList?.let { it[it.indexOf((activity as SalesOrderEditActivity).lineItemAt(editPosition))] = newLineItem }
                    lineItemListAdapter.updateLineItem(editPosition, newLineItem)
                    editPosition = -1
                }
                else -> TODO("Unexpected intent code")
            }
        }
    }

    /**
     * Wires the six menu buttons. Only the sale button works while the menu is closed. The others
     * are disabled by setFABsEnabled(false) until an open animation finishes.
     */
    private fun initializeFABHandlers() {
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_sale).setOnClickListener {
            Log.d("SOEditItem", "sale clicked")

            // The first tap only opens the menu. A tap while it is open closes the menu and starts
            // a new SALE line.
            if (!fabMenuIsOpen) {
                animateOpenMenu()
            } else {
                animateCloseMenu()

                val lineItem = SalesOrderLineItem()
                lineItem.salesOrderItemType = SalesOrderLineItemType.SALE

                // The new line number is one past the current count: 1 for a null list, and 4 when
                // the list holds 3 items. The item is not added to the list until a result comes
                // back.
                lineItem.lineNumber = if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null) 1 else (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1

                val intent = Intent(context, ItemActivity::class.java)
                val newBundle = Bundle()
                newBundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
                newBundle.putSerializable("ALL_LOCATIONS_LIST", (activity as SalesOrderEditActivity).locations.filter {
                    val rootLocation = it.rootParentLocation
                    rootLocation?.id == (activity as SalesOrderEditActivity).salesOrder.locationId
                }.toTypedArray())
                intent.putExtras(newBundle)
                // Sale and credit return lines go to ItemActivity with the filtered locations. The
                // misc and tax types below go to LineItemActivity without locations.
                startActivityForResult(intent, IntentCode.CREATE_SO_LINE_ITEM)
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_credit_return).setOnClickListener {
            Log.d("SOEditItem", "return clicked")
            animateCloseMenu()

            val lineItem = SalesOrderLineItem()
            lineItem.salesOrderItemType = SalesOrderLineItemType.CREDIT_RETURN

            // Same numbering rule as the sale button: list size plus one, or 1 when there is no
            // list.
            lineItem.lineNumber = if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null) 1 else (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1

            val intent = Intent(context, ItemActivity::class.java)
            val newBundle = Bundle()
            newBundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
            newBundle.putSerializable("ALL_LOCATIONS_LIST", (activity as SalesOrderEditActivity).locations.filter {
                val rootLocation = it.rootParentLocation
                rootLocation?.id == (activity as SalesOrderEditActivity).salesOrder.locationId
            }.toTypedArray())
            intent.putExtras(newBundle)
            startActivityForResult(intent, IntentCode.CREATE_SO_LINE_ITEM)
        }

        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_sale).setOnClickListener {
            Log.d("SOEditItem", "misc sale clicked")
            animateCloseMenu()

            val lineItem = SalesOrderLineItem()
            lineItem.salesOrderItemType = SalesOrderLineItemType.MISC_SALE

            lineItem.lineNumber = if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null) 1 else (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1

            val intent = Intent(context, LineItemActivity::class.java)
            val newBundle = Bundle()
            newBundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
            intent.putExtras(newBundle)
            // All creation paths share CREATE_SO_LINE_ITEM, so onActivityResult appends whichever
            // type comes back.
            startActivityForResult(intent, IntentCode.CREATE_SO_LINE_ITEM)
        }

        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_tax_fab).setOnClickListener {
            Log.d("SOEditItem", "flat rate tax clicked")
            animateCloseMenu()

            val lineItem = SalesOrderLineItem()
            lineItem.salesOrderItemType = SalesOrderLineItemType.FLAT_RATE_TAX

            lineItem.lineNumber = if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null) 1 else (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1

            val intent = Intent(context, LineItemActivity::class.java)
            val newBundle = Bundle()
            newBundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
            intent.putExtras(newBundle)
            startActivityForResult(intent, IntentCode.CREATE_SO_LINE_ITEM)
        }

        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_credit).setOnClickListener {
            Log.d("SOEditItem", "misc credit clicked")
            animateCloseMenu()

            val lineItem = SalesOrderLineItem()
            lineItem.salesOrderItemType = SalesOrderLineItemType.MISC_CREDIT

            lineItem.lineNumber = if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null) 1 else (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1

            val intent = Intent(context, LineItemActivity::class.java)
            val newBundle = Bundle()
            newBundle.putSerializable("SALES_ORDER_LINE_ITEM", lineItem)
            intent.putExtras(newBundle)
            startActivityForResult(intent, IntentCode.CREATE_SO_LINE_ITEM)
        }

        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_note).setOnClickListener {
            Log.d("SOEditItem", "note clicked")
            animateCloseMenu()
            // A null line item makes the dialog create and append a new NOTE line.
            launchNoteEditDialog(null)
        }
    }

    /**
     * Swaps the sale icon, then fades in the secondary buttons and labels with growing delays.
     * Buttons are enabled only when the sale label's 120 ms animation ends, so they cannot be
     * tapped while still fading in.
     */
    private fun animateOpenMenu() {
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_sale).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_money, null))
        // The safe-call here has no effect because animate() never returns null. withEndAction is
        // what defers setFABsEnabled(true).
        requireView().findViewById<TextView>(R.id.sales_order_edit_sale_label).animate().setDuration(MENU_OPEN_DURATION).translationY(0f).alpha(1f)?.withEndAction { setFABsEnabled(true) }
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_credit_return), 0)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_credit_return_label), 0)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_misc_sale), 1)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_misc_sale_label), 1)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_misc_credit), 2)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_misc_credit_label), 2)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_note), 3)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_note_label), 3)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_tax_fab), 4)
        fadeIn(requireView().findViewById<View>(R.id.sales_order_edit_tax_label), 4)
        // Set at once, not at the end of the animation, so a quick second tap on the sale button
        // already takes the launch branch.
        fabMenuIsOpen = true
    }

    /**
     * The reverse of animateOpenMenu. The buttons are disabled right away, before the fades start,
     * so a fading button cannot be tapped.
     */
    private fun animateCloseMenu() {
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_sale).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_plus, null))
        setFABsEnabled(false)
        // Uses view?. and not requireView(), so the end action does nothing if the fragment's view
        // is gone by the time the animation ends.
        view?.findViewById<TextView>(R.id.sales_order_edit_sale_label)?.animate()?.setDuration(MENU_OPEN_DURATION)?.translationY(20f)?.alpha(0f)?.withEndAction { view?.findViewById<TextView>(R.id.sales_order_edit_sale_label)?.isEnabled = true }
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_credit_return), 0)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_credit_return_label), 0)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_misc_sale), 1)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_misc_sale_label), 1)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_misc_credit), 2)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_misc_credit_label), 2)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_note), 3)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_note_label), 3)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_tax_fab), 4)
        fadeOut(requireView().findViewById<View>(R.id.sales_order_edit_tax_label), 4)
        fabMenuIsOpen = false
    }

    private fun fadeOut(view: View, position: Int) {
        // Slides the view down 20 px while fading to transparent. The view stays laid out and only
        // its alpha and enabled state hide it.
        view.animate().setDuration(MENU_OPEN_DURATION).setStartDelay(MENU_DELAY_DURATION * position).translationY(20f).alpha(0f)
    }

    private fun fadeIn(view: View, position: Int) {
        // Returns the view to its resting position at full opacity, with the same per-slot delay
        // as fadeOut.
        view.animate().setDuration(MENU_OPEN_DURATION).setStartDelay(MENU_DELAY_DURATION * position).translationY(0f).alpha(1f)
    }

    /**
     * The sale button itself is never disabled here, only its label, so it always stays able to
     * toggle the menu.
     */
    private fun setFABsEnabled(enabled: Boolean) {
        requireView().findViewById<TextView>(R.id.sales_order_edit_sale_label).isEnabled = enabled
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_credit_return).isEnabled = enabled
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_sale).isEnabled = enabled
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_credit).isEnabled = enabled
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_note).isEnabled = enabled
        requireView().findViewById<FloatingActionButton>(R.id.sales_order_edit_tax_fab).isEnabled = enabled
    }

    /**
     * Builds a Save/Cancel dialog around a single text field, prefilled with the note's
     * description or empty for a new note.
     */
    private fun launchNoteEditDialog(lineItem: SalesOrderLineItem?) {
        val builder = AlertDialog.Builder(activity)
                .setTitle(getString(R.string.note))

        // The layout is inflated without a parent because AlertDialog sets its own container when
        // setView is applied.
        @SuppressLint("InflateParams") val noteDialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_inventory_tracking, null)

        // Layout parameters
        val layoutParamsTracking = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        val layoutParamsTextTracking = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        // Layout
        val trackingLayout = noteDialogView.findViewById<LinearLayout>(R.id.trackingLayout)

        // note text
        val noteEditText = EditText(context)
        noteEditText.layoutParams = layoutParamsTextTracking
        noteEditText.setText(lineItem?.description ?: "")

        // input layout holding the note text
        val noteInputLayout = context?.let { com.google.android.material.textfield.TextInputLayout(it) }
        noteInputLayout?.layoutParams = layoutParamsTracking
        noteInputLayout?.addView(noteEditText)

        trackingLayout.addView(noteInputLayout)

        builder.setView(noteDialogView)
        // The buttons are created with null listeners and then overridden in the show listener.
        // This replaces the default auto-dismiss, so the dialog closes only through the explicit
        // dismiss calls.
        builder.setPositiveButton(context?.getText(R.string.generic_simple_save), null)
        builder.setNegativeButton(context?.getText(R.string.generic_simple_cancel), null)

        val noteDialog = builder.create()
        noteDialog.setOnShowListener {
            // Touches outside do not cancel the dialog, so typed text is only lost through Cancel
            // or the back button.
            noteDialog.setCanceledOnTouchOutside(false)
            noteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Writes the text into the passed note before branching. For an edit, that same
                // object is then placed into the list and adapter.
                lineItem?.description = noteEditText.text.toString()

                when {
                    // Replaces the note in place only when an edit is pending. If editPosition is
                    // -1, a new note is appended even when a line item was passed.
                    editPosition >= 0 && lineItem != null -> {
                        (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.let { it[it.indexOf((activity as SalesOrderEditActivity).lineItemAt(editPosition))] = lineItem }
                        lineItemListAdapter.updateLineItem(editPosition, lineItem)
                        editPosition = -1
                    }
                    else -> {
                        val newLineItem: SalesOrderLineItem = SalesOrderLineItem()
                        newLineItem.salesOrderItemType = SalesOrderLineItemType.NOTE
                        newLineItem.salesOrderItemStatus = SalesOrderItemStatus.UNFULFILLED
                        newLineItem.description = noteEditText.text.toString()

                        if ((activity as SalesOrderEditActivity).salesOrder.salesOrderItemList == null)
                            (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList = ArrayList<SalesOrderLineItem>()

                        newLineItem.lineNumber = (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.size + 1
                        newLineItem.salesOrderId = (activity as SalesOrderEditActivity).salesOrder.id
                        // The item is added to the adapter before the order list. Both get the
                        // same object, so they end up in step.
                        lineItemListAdapter.addLineItem(newLineItem)

                        (activity as SalesOrderEditActivity).salesOrder.salesOrderItemList!!.add(newLineItem)
                    }
                }

                // Runs only after the save logic, because auto-dismiss was disabled by the null
                // listeners passed to the builder.
                noteDialog.dismiss()
            }

            noteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { noteDialog.dismiss() }
        }

        noteDialog.show()
    }

    companion object {
        // Constant string keys
        // Keys for fields stored as arguments
        private const val KEY_SALES_ORDER = "keySalesOrder"
        /**
         * Keys under which newInstance stores its values in the fragment's arguments bundle.
         */
        private const val KEY_ALL_LOCATIONS = "keyAllLocations"

        // Factory method creating this fragment with its arguments set
        fun newInstance(
                salesOrder: SalesOrder,
                locations: Array<Location>
        ): SalesOrderEditItemsFragment {
            // The values are passed through the arguments bundle instead of constructor
            // parameters, because the platform may recreate the fragment with its no-argument
            // constructor.
            val editFragment = SalesOrderEditItemsFragment()
            val args: Bundle = Bundle()
            args.putSerializable(KEY_SALES_ORDER, salesOrder)
            // The Location array is stored as one Serializable value.
            args.putSerializable(KEY_ALL_LOCATIONS, locations)
            editFragment.arguments = args
            return editFragment
        }
    }
}
