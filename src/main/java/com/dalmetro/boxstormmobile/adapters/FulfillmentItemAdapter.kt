/*
 * Shows the lines of a fulfillment as a checkable RecyclerView list and writes the user's edits
 * back into those lines. Each line's type picks a view type, and each view type picks a layout
 * that is inflated into the stub of a shared row that holds the checkbox. At each bind the adapter
 * gives the holder a quantity watcher and a checkbox listener, and these write into
 * `fulfillmentLines`. The public methods change that list in bulk and then redraw. Callers learn
 * of each checkbox toggle through the callback passed to the constructor.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentLine
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType

/**
 * `checkBoxChanged` runs after `line.checked` is updated, so a caller can read the new state at
 * once, for example through `willFulfillTrackedItem`.
 */
class FulfillmentItemAdapter(val context: Context,
                             val checkBoxChanged: () -> Unit
): RecyclerView.Adapter<FulfillmentLineAdapterViewHolder>()
{
    companion object {
        const val VIEW_NONE = 0
        const val VIEW_SALE = 1
        const val VIEW_NOTE = 2
        const val VIEW_RETURN = 3
        const val VIEW_MISC_TAX = 4
    }

    /**
     * `clear` replaces this list rather than emptying it, so a reference taken earlier will not
     * see later changes.
     */
    var fulfillmentLines = arrayListOf<FulfillmentLine>()

    override fun getItemCount(): Int = fulfillmentLines.size

    override fun getItemViewType(position: Int): Int {
        // A null type counts as NONE and maps to `VIEW_NONE`, and `onCreateViewHolder` turns that
        // into a row with no content layout.
        return when (fulfillmentLines[position].salesOrderLineItemType ?: SalesOrderLineItemType.NONE)
        {
            SalesOrderLineItemType.SALE -> VIEW_SALE
            SalesOrderLineItemType.NOTE -> VIEW_NOTE
            SalesOrderLineItemType.CREDIT_RETURN -> VIEW_RETURN
            SalesOrderLineItemType.MISC_SALE, SalesOrderLineItemType.MISC_CREDIT, SalesOrderLineItemType.FLAT_RATE_TAX -> VIEW_MISC_TAX
            else -> VIEW_NONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FulfillmentLineAdapterViewHolder
    {
        val layoutId = when (viewType) {
            VIEW_NOTE -> R.layout.fulfillment_line_note
            VIEW_SALE -> R.layout.fulfillment_line_sale
            VIEW_RETURN -> R.layout.fulfillment_line_return
            VIEW_MISC_TAX -> R.layout.fulfillment_line_misc_tax
            else -> 0
        }
        // Every row inflates the same wrapper, and its stub is then swapped for the type's layout.
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.fulfillment_line, parent, false)
        val fulfillmentLineContent = layout.findViewById<ViewStub>(R.id.fulfillment_line_content)
        // A line of a type this app doesn't know has no layout: its row shows only the checkbox.
        if (layoutId != 0) {
            fulfillmentLineContent.setLayoutResource(layoutId)
            fulfillmentLineContent.inflate()
        }
        return FulfillmentLineAdapterViewHolder(layout, context)
    }

    override fun onBindViewHolder(holder: FulfillmentLineAdapterViewHolder, position: Int)
    {
        val line = fulfillmentLines[position]
        // A new watcher is made on every bind, but the holder attaches only the first one. That
        // works because the watcher reads `holder.adapterPosition` each time the text changes
        // instead of keeping this bind's line. Blank text stores `Quantity.ZERO`, so erasing
        // "2.00" sets the line to zero.
        holder.qtyToFulfillHandler = object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                if (text.isBlank()) fulfillmentLines[holder.adapterPosition].qtyToFulfill = Quantity.ZERO
                else fulfillmentLines[holder.adapterPosition].qtyToFulfill = Quantity(text)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // no-op
            }

        }
        // This lambda keeps the line from this bind, and the next bind replaces it.
        holder.checkboxHandler = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            line.checked = isChecked
            checkBoxChanged()
        }
        // Both handlers must be assigned before this call, because `populate` reads these lateinit
        // fields.
        holder.populate(context, line)
        holder.itemView.tag = line
    }

    fun addLine(fulfillmentLine: FulfillmentLine?) {
        fulfillmentLine?.let {
            fulfillmentLines.add(it)
            // The new line is last, so the inserted position is the new size minus one: the third
            // line goes in at 2.
            notifyItemInserted(fulfillmentLines.size - 1)
        }
    }

    fun checkAll() {
        fulfillmentLines.forEach {
            it.checked = true
        }
        // Every row's checkbox may have changed, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    fun uncheckAll() {
        fulfillmentLines.forEach {
            it.checked = false
        }
        notifyDataSetChanged()
    }

    /**
     * True when at least one checked line has a tracked item, and false for an empty list.
     */
    fun willFulfillTrackedItem(): Boolean {
        return fulfillmentLines.any { it.checked && it.item.hasTracking }
    }

    /**
     * `index` must lie within the list. A null `qty` shows as "?" in sale rows.
     */
    fun updateOnHandQty(index: Int, qty: Quantity?) {
        fulfillmentLines[index].qtyOnHand = qty
        notifyItemChanged(index)
    }

    operator fun get(position: Int): FulfillmentLine {
        return fulfillmentLines[position]
    }

    fun clear() {
        fulfillmentLines = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Every line goes to zero, and the redraw shows zero at the holder's precision in each
     * quantity field.
     */
    fun clearQuantities() {
        fulfillmentLines.forEach { fl ->
            fl.qtyToFulfill = Quantity.ZERO
        }

        notifyDataSetChanged()
    }

}
