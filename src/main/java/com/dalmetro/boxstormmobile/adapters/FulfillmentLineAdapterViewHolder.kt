/*
 * Holds the views of one fulfillment row and fills them from a `FulfillmentLine`. The checkbox is
 * in the shared wrapper and always exists. The other views are looked up by id and are null unless
 * this row's inflated content has them, so each populate method writes only through safe calls.
 * `populate` picks a method by line type and uses the two handlers that the adapter must set
 * before it is called. RecyclerView reuses a holder only for its own view type, so the one
 * quantity watcher stays on the same field.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentLine
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType

class FulfillmentLineAdapterViewHolder(view: View, val context: Context): RecyclerView.ViewHolder(view)
{
    /**
     * Number of digits passed to `Quantity.toString` for every quantity shown.
     */
    private val QTY_PRECISION = 2

    private val checkbox: CheckBox = view.findViewById(R.id.fulfillment_line_checkbox)

    /**
     * The sale, return, misc/tax and note fields are null unless the matching content layout was
     * inflated into this row.
     */
    private val saleQtyToFulfill: TextView? = view.findViewById(R.id.fulfillment_line_sale_qty_to_fulfill)
    private val saleQty: TextView? = view.findViewById(R.id.fulfillment_line_sale_qty)
    private val saleUOM: TextView? = view.findViewById(R.id.fulfillment_line_sale_uom)
    private val saleName: TextView? = view.findViewById(R.id.fulfillment_line_sale_name)
    private val saleDescription: TextView? = view.findViewById(R.id.fulfillment_line_sale_description)
    private val saleLocation: TextView? = view.findViewById(R.id.fulfillment_line_sale_location)
    private val saleOnHand: TextView? = view.findViewById(R.id.fulfillment_line_sale_on_hand)

    private val returnQtyToFulfill: TextView? = view.findViewById(R.id.fulfillment_line_return_qty_to_fulfill)
    private val returnQty: TextView? = view.findViewById(R.id.fulfillment_line_return_qty)
    private val returnUOM: TextView? = view.findViewById(R.id.fulfillment_line_return_uom)
    private val returnName: TextView? = view.findViewById(R.id.fulfillment_line_return_name)
    private val returnDescription: TextView? = view.findViewById(R.id.fulfillment_line_return_description)
    private val returnLocation: TextView? = view.findViewById(R.id.fulfillment_line_return_location)

    private val miscTaxQtyToFulfill: TextView? = view.findViewById(R.id.fulfillment_line_misc_tax_qty_to_fulfill)
    private val miscTaxQty: TextView? = view.findViewById(R.id.fulfillment_line_misc_tax_qty)
    private val miscTaxUOM: TextView? = view.findViewById(R.id.fulfillment_line_misc_tax_uom)
    private val miscTaxDescription: TextView? = view.findViewById(R.id.fulfillment_line_misc_tax_description)

    private val note: TextView? = view.findViewById(R.id.fulfillment_line_note)

    /**
     * Set by the adapter on each bind. Reading either one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var qtyToFulfillHandler: TextWatcher
    lateinit var checkboxHandler: CompoundButton.OnCheckedChangeListener

    /**
     * Becomes true once a quantity watcher is attached, so rebinding never adds a second watcher
     * to the field.
     */
    private var handlerSet = false

    fun populate(context: Context, fulfillmentLine: FulfillmentLine)
    {
        // The earlier bind's listener comes off first, so a rebound holder cannot write this
        // line's state onto the line it showed before.
        checkbox.setOnCheckedChangeListener(null)
        // The state is set while no listener is attached, so this change from code does not reach
        // `checkBoxChanged`.
        checkbox.isChecked = fulfillmentLine.checked
        // The checked-change listener goes back on only after the state is set, and only when the
        // checkbox has no click listeners.
        if (!checkbox.hasOnClickListeners()) checkbox.setOnCheckedChangeListener(checkboxHandler)

        // A null or unknown type fills only the checkbox.
        when (fulfillmentLine.salesOrderLineItemType) {
            SalesOrderLineItemType.SALE -> populateSaleRow(context, fulfillmentLine)
            SalesOrderLineItemType.CREDIT_RETURN -> populateReturnRow(fulfillmentLine)
            SalesOrderLineItemType.MISC_SALE, SalesOrderLineItemType.MISC_CREDIT, SalesOrderLineItemType.FLAT_RATE_TAX -> populateMiscTaxRow(fulfillmentLine)
            SalesOrderLineItemType.NOTE -> populateNoteRow(fulfillmentLine)
            else -> { }
        }
    }

    private fun populateSaleRow(context: Context, fulfillmentLine: FulfillmentLine) {
        // On the first bind the text is set before the watcher is attached, so filling the field
        // does not run it. On later binds the watcher is attached and runs when the text is set. A
        // null `qtyToFulfill` leaves the field empty.
        saleQtyToFulfill?.text = fulfillmentLine.qtyToFulfill?.toString(QTY_PRECISION)
        if (!handlerSet) {
            saleQtyToFulfill?.addTextChangedListener(qtyToFulfillHandler)
            handlerSet = true
        }
        saleQty?.text = fulfillmentLine.qtyTotal?.toString(QTY_PRECISION)
        saleUOM?.text = fulfillmentLine.uom?.abbreviation
        saleName?.text = fulfillmentLine.item.name
        saleDescription?.text = fulfillmentLine.item.description
        saleLocation?.text = fulfillmentLine.pickLocation?.displayName
        // The label gets `qtyOnHand`, or "?" when it is null, which is the case until
        // `updateOnHandQty` provides a value.
        saleOnHand?.text = context.getString(R.string.on_hand_label, fulfillmentLine.qtyOnHand ?: "?")
    }

    private fun populateReturnRow(fulfillmentLine: FulfillmentLine) {
        returnQtyToFulfill?.text = fulfillmentLine.qtyToFulfill?.toString(QTY_PRECISION)
        if (!handlerSet) {
            returnQtyToFulfill?.addTextChangedListener(qtyToFulfillHandler)
            handlerSet = true
        }
        returnQty?.text = fulfillmentLine.qtyTotal?.toString(QTY_PRECISION)
        returnUOM?.text = fulfillmentLine.uom?.abbreviation
        returnName?.text = fulfillmentLine.item.name
        returnDescription?.text = fulfillmentLine.item.description
        returnLocation?.text = fulfillmentLine.pickLocation?.displayName
    }

    /**
     * Misc and tax rows have no name or location fields, only the quantities, the unit and the
     * description.
     */
    private fun populateMiscTaxRow(fulfillmentLine: FulfillmentLine) {
        miscTaxQtyToFulfill?.text = fulfillmentLine.qtyToFulfill?.toString(QTY_PRECISION)
        if (!handlerSet) {
            miscTaxQtyToFulfill?.addTextChangedListener(qtyToFulfillHandler)
            handlerSet = true
        }
        miscTaxQty?.text = fulfillmentLine.qtyTotal?.toString(QTY_PRECISION)
        miscTaxUOM?.text = fulfillmentLine.uom?.abbreviation
        miscTaxDescription?.text = fulfillmentLine.item.description
    }

    /**
     * Note rows show only the item description, with no quantity field, so no watcher is attached.
     */
    private fun populateNoteRow(fulfillmentLine: FulfillmentLine) {
        note?.text = fulfillmentLine.item.description
    }

}
