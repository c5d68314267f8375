/*
 * Fills the name, email and company fields of a list row from a global user, looking each field up
 * in the row view on every call. Null values are passed straight to the TextView.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R

class GlobalUsersAdapterViewHolder(view: View): RecyclerView.ViewHolder(view)
{
    fun setUserName(fullName: String?){
        (itemView.findViewById(R.id.customer_list_item_name) as TextView).text = fullName
    }

    fun setEmail(email: String?){
        (itemView.findViewById(R.id.customer_list_item_email) as TextView).text = email
    }

    fun setCompanyName(companyName: String?){
        (itemView.findViewById(R.id.customer_list_item_sales_rep) as TextView).text = companyName
    }
}
