/*
 * Holds vendors in its own list for a RecyclerView and, on a tap, fetches that vendor through the
 * activity's API, handing the response to the given Retrofit callback. The list changes on the
 * calling thread, while change notices are posted to the activity's UI thread; without an
 * activity, no notice is sent.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import retrofit2.Callback

class VendorAdapter(private val activity: BxActivity?, private val onClickCallback: Callback<Vendor>) : RecyclerView.Adapter<VendorAdapterViewHolder>() {
    var isLoading: Boolean = false
        private set
    private var vendors: ArrayList<Vendor> = ArrayList()

    override fun getItemCount(): Int {
        return vendors.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorAdapterViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.vendor_list_item, parent, false)
        layout.setOnClickListener {
            val vendor = layout.tag as Vendor

            // A vendor with no id is requested as -1. The call runs asynchronously, and
            // onClickCallback receives the result.
            activity?.api?.getVendor(vendor.id ?: -1)?.enqueue(onClickCallback)
        }
        return VendorAdapterViewHolder(layout)
    }

    override fun onBindViewHolder(holder: VendorAdapterViewHolder, position: Int) {
        val vendor = vendors[position]

        holder.setVendorName(vendor.displayName)
        holder.setAccountNumber(vendor.acctNum)
        holder.setEmail(vendor.email)
        // Falls back to the mobile number when phone is null, empty or blank.
        holder.setPhone(if (vendor.phone.isNullOrBlank()) {
            vendor.mobile
        } else {
            vendor.phone
        })

        holder.itemView.tag = vendor
    }

    fun clear() {
        vendors = ArrayList()
        activity?.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    fun add(vendor: Vendor) {
        vendors.add(vendor)
        activity?.runOnUiThread {
            notifyItemInserted(vendors.size - 1)
        }
    }

    fun add(vendors: Array<Vendor>?) {
        vendors?.let {
            // Taken before addAll so the notice covers just the new rows: 5 existing plus 3 new
            // gives a range starting at 5 for 3 items.
            val insertIndex = this.vendors.size
            this.vendors.addAll(it)
            activity?.runOnUiThread {
                notifyItemRangeInserted(insertIndex, it.size)
            }
        }
    }
}
