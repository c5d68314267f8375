/*
 * Writes a customer's name, sales rep, email and phone into the text views of one list row, with
 * one setter for each field.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R

class CustomerAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setCustomerName(name: String?) {
        // Each setter looks up its view by id on every call instead of caching it. A null argument
        // leaves that view with no text.
        val customerNameTextView: TextView = itemView.findViewById(R.id.customer_list_item_name)
        customerNameTextView.text = name
    }

    fun setSalesRep(rep: String?) {
        val salesRepTextView: TextView = itemView.findViewById(R.id.customer_list_item_sales_rep)
        salesRepTextView.text = rep
    }

    fun setEmail(email: String?) {
        val emailTextView: TextView = itemView.findViewById(R.id.customer_list_item_email)
        emailTextView.text = email
    }

    fun setPhone(phone: String?) {
        val phoneTextView: TextView = itemView.findViewById(R.id.customer_list_item_phone)
        phoneTextView.text = phone
    }
}
