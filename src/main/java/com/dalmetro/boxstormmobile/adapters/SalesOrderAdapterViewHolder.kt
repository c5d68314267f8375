/*
 * Holds one sales order row and gives each field its own setter, so the adapter decides what each
 * row shows. Setting the status also colours the row's status bar, chosen by the exact text of the
 * status.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.util.Util

class SalesOrderAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val orderStatusBar: View = itemView.findViewById(R.id.sales_order_list_item_status_bar)
    private val orderNumber: TextView = itemView.findViewById(R.id.sales_order_list_item_number)
    private val customerName: TextView = itemView.findViewById(R.id.sales_order_list_item_customer)
    private val customerPONumber: TextView = itemView.findViewById(R.id.sales_order_list_item_po_number)
    private val orderStatus: TextView = itemView.findViewById(R.id.sales_order_list_item_status)
    private val orderTotal: TextView = itemView.findViewById(R.id.sales_order_list_item_total)

    fun setCustomerName(name: String?) {
        customerName.text = name
    }

    fun setOrderNumber(number: String?) {
        orderNumber.text = number
    }

    /**
     * The text and the bar colour are set together, so the bar matches the status shown.
     */
    fun setOrderStatus(status: String?) {
        orderStatus.text = status
        orderStatusBar.setBackgroundColor(getStatusColor(status))
    }

    fun setOrderTotal(number: Float?) {
        orderTotal.text = Util.toMoneyString(number)
    }

    fun setCustomerPONumber(number: String?) {
        customerPONumber.text = number
    }

    /**
     * Matching is exact and case-sensitive. "Accepted", "Quote" and "Partial" each get their own
     * colour, while "Fulfilled", null and any other text all get the fulfilled colour. For
     * example, "accepted" in lower case gets the fulfilled colour.
     */
    private fun getStatusColor(status: String?): Int {
        when(status) {
            "Accepted" ->
                return ContextCompat.getColor(itemView.context, R.color.sales_order_accepted)
            "Quote" ->
                return ContextCompat.getColor(itemView.context, R.color.sales_order_quote)
            "Partial" ->
                return ContextCompat.getColor(itemView.context, R.color.sales_order_partial)
            "Fulfilled" ->
                return ContextCompat.getColor(itemView.context, R.color.sales_order_fulfilled)
        }
        return ContextCompat.getColor(itemView.context, R.color.sales_order_fulfilled)
    }
}
