package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import retrofit2.Call
import retrofit2.Callback

/**
 * Customer list. Tapping a row fetches that customer through the activity's api and hands the
 * response to onClickCallback.
 */
class CustomerAdapter(
    private val activity: BxActivity?,
    private val onClickCallback: Callback<Customer>,
) : RecyclerView.Adapter<CustomerAdapterViewHolder>() {

    var isLoading: Boolean = false
        private set
    private var customers: ArrayList<Customer> = ArrayList()

    override fun getItemCount(): Int {
        return customers.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomerAdapterViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.customer_list_item, parent, false)

        view.setOnClickListener {
            // Reads the customer from the row's tag, which onBindViewHolder sets, so the click
            // uses whichever customer is bound now. A null id is sent as -1. With a null activity
            // or api, no request is made.
            val apiCall: Call<Customer>? = activity?.api?.getCustomer((view.tag as Customer).id ?: -1)
            apiCall?.enqueue(onClickCallback)
        }

        return CustomerAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomerAdapterViewHolder, position: Int) {
        val customer: Customer = customers[position]
        holder.setCustomerName(customer.displayName)
        holder.setSalesRep(customer.representative?.displayName)
        holder.setEmail(customer.email)
        // Falls back to mobile when phone is null or blank.
        holder.setPhone(
            if(customer.phone.isNullOrBlank())
                customer.mobile
            else
                customer.phone
        )

        holder.itemView.tag = customer // Allows us to retrieve the object associated with the placeholder to be used to call the API
    }

    fun add(customer: Customer) {
        // runOnUiThread lets add be called off the main thread: the list grows there, with its
        // notification. With a null activity the list still grows but nothing is notified.
        if (activity == null) customers.add(customer)
        else activity.runOnUiThread { customers.add(customer); notifyItemInserted(customers.size - 1) }
    }

    fun add(customers: Array<Customer>?) {
        if (customers != null) {
            // start is read before addAll, on the main thread, so the range covers only the new
            // rows: 5 existing plus 3 added notifies (5, 3).
            if (activity == null) this.customers.addAll(customers)
            else activity.runOnUiThread {
                val start: Int = this.customers.size
                this.customers.addAll(customers)
                notifyItemRangeInserted(start, customers.size)
            }
        }
    }

    fun clear() {
        customers = ArrayList()
        activity?.runOnUiThread { notifyDataSetChanged() }
    }
}
