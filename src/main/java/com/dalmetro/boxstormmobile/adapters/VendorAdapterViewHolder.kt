/*
 * Fills the four text views of a vendor row, each setter writing its value, null included, into
 * one view.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R

class VendorAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setVendorName(name: String?) {
        // The view is looked up on every call rather than kept in a field.
        itemView.findViewById<TextView>(R.id.vendor_list_item_name).text = name
    }

    fun setAccountNumber(number: String?) {
        itemView.findViewById<TextView>(R.id.vendor_list_item_account_number).text = number
    }

    fun setEmail(email: String?) {
        itemView.findViewById<TextView>(R.id.vendor_list_item_email).text = email
    }

    fun setPhone(phone: String?) {
        itemView.findViewById<TextView>(R.id.vendor_list_item_phone).text = phone
    }
}
