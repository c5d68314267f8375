/*
 * Shows sales orders from a paged list as clickable rows and reports the clicked order's id to the
 * caller. Rows are diffed with SalesOrder.DIFF, and each bind stores the order in the row's tag,
 * where the click listener set up at creation reads it.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder

class SalesOrderPagedListAdapter(private val onItemClicked: (orderId: Int) -> Unit)
    : PagedListAdapter<SalesOrder, SalesOrderAdapterViewHolder>(SalesOrder.DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesOrderAdapterViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.sales_order_list_item, parent, false)
        layout.setOnClickListener {
            val order = layout.tag as SalesOrder?
            val orderId = order?.id
            // Orders without an id, and rows still waiting for their page, ignore the click.
            if (orderId != null) {
                onItemClicked(orderId)
            }
        }
        return SalesOrderAdapterViewHolder(layout)
    }

    override fun onBindViewHolder(holder: SalesOrderAdapterViewHolder, position: Int) {
        // getItem may return null for a row whose page hasn't loaded yet, and each field then goes
        // to its setter as null.
        val order = getItem(position)
        holder.setOrderNumber(order?.number)
        holder.setCustomerName(order?.customer?.displayName)
        holder.setCustomerPONumber(order?.customerPONumber)
        holder.setOrderTotal(order?.grandTotal)
        holder.setOrderStatus(order?.salesOrderStatus?.value)

        // The click listener is made only once per holder, so this tag is what ties it to the
        // order now shown.
        holder.itemView.tag = order
    }
}
