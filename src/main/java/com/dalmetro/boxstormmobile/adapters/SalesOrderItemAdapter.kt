/*
 * Shows an in-memory list of sales order line items as RecyclerView rows, creating one
 * SalesOrderItemAdapterViewHolder per row and giving it a popup-menu listener and a row click
 * listener. The list is filled through addLineItem, setLineItems, updateLineItem and
 * clearLineItems. An edit choice in the menu goes to the SalesOrderEditItemsFragment. A delete
 * choice calls the SalesOrderEditActivity and then drops the row here. Those menu actions cast the
 * constructor's activity and fragment to these types.
 */
package com.dalmetro.boxstormmobile.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.SalesOrderEditActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.fragments.SalesOrderEditItemsFragment

class SalesOrderItemAdapter(
    private val activity: Activity,
    private val fragment: Fragment?,
    private val showEditMenu: Boolean
) : RecyclerView.Adapter<SalesOrderItemAdapterViewHolder>() {
    private var lineItems: ArrayList<SalesOrderLineItem> = ArrayList()
    var clickHandler: ((SalesOrderLineItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesOrderItemAdapterViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_item, parent, false)
        val vh = SalesOrderItemAdapterViewHolder(v)
        // Holders are never reused, so each bind starts from a freshly inflated row; populate only
        // hides the menu button and adds kit icons and never undoes either.
        vh.setIsRecyclable(false)
        vh.showEditMenu = showEditMenu

        return vh
    }

    override fun onBindViewHolder(holder: SalesOrderItemAdapterViewHolder, position: Int) {
        val lineItem = lineItems[position]

        // The listener captures the position at bind time; removeLineItem's full refresh rebinds
        // the rows so these captured positions stay current.
        holder.menuHandler = PopupMenu.OnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.action_edit -> {
                    println("Editing $position")
                    (fragment as SalesOrderEditItemsFragment).editLineItem(position, lineItems[position])
                }
                R.id.action_delete -> {
                    Log.d("SOItemAdapter", "Deleting item at position $position")
                    val id = lineItems[position].id
                    // A line item with no id is deleted in the activity by index, and otherwise by
                    // its id.
                    if (id == null) {
                        (activity as SalesOrderEditActivity).deleteLineItemByIndex(position)
                    } else {
                        (activity as SalesOrderEditActivity).deleteLineItemById(id)
                    }
                    // The local removal runs after the activity call, so the activity still gets
                    // the index from before removal.
                    removeLineItem(position)
                }
            }

            true
        }

        // The row passes the line item captured at bind time to the adapter's clickHandler, and
        // does nothing while that handler is null.
        holder.clickHandler = View.OnClickListener { clickHandler?.invoke(lineItem) }
        holder.populate(activity.applicationContext, lineItem)

        // Set the data here
        holder.itemView.tag = lineItem
    }

    override fun getItemCount(): Int {
        return lineItems.size
    }

    fun addLineItem(lineItem: SalesOrderLineItem?) {
        // Null items and items with deleted == true are skipped; a null deleted flag counts as not
        // deleted.
        if (lineItem == null || lineItem.deleted == true) return
        lineItems.add(lineItem)
        notifyItemInserted(lineItems.size - 1)
    }

    private fun removeLineItem(position: Int) {
        lineItems.removeAt(position)
        notifyItemRemoved(position)
        // Removing index 1 of 3 moves the old index 2 to index 1, so the full refresh rebinds
        // every row and gives its menu listener the new position.
        notifyDataSetChanged()
    }

    fun updateLineItem(position: Int, lineItem: SalesOrderLineItem) {
        lineItems[position] = lineItem
        notifyDataSetChanged()
    }

    fun setLineItems(lineItems: ArrayList<SalesOrderLineItem>) {
        // The given list is kept by reference, so the adapter reads and changes the caller's list
        // from then on.
        this.lineItems = lineItems
        notifyDataSetChanged()
    }

    fun clearLineItems() {
        this.lineItems = ArrayList()
        notifyDataSetChanged()
    }
}
