/*
 * Lists Payment records in a RecyclerView, adding them one at a time at the end and removing them
 * all at once. Holders are marked not recyclable, so each row keeps its own view, and populate
 * never has to undo an earlier payment's content.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Payment

class PaymentAdapter(val context: Context) : RecyclerView.Adapter<PaymentAdapterViewHolder>() {

    private var payments = ArrayList<Payment>()

    override fun getItemCount(): Int = payments.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PaymentAdapterViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.payment, parent, false)
            .let { PaymentAdapterViewHolder(it).apply { setIsRecyclable(false) } }
    }

    override fun onBindViewHolder(holder: PaymentAdapterViewHolder, position: Int) {
        val payment = payments[position]
        holder.populate(context, payment)
        holder.itemView.tag = payment
    }

    fun addPayment(payment: Payment) {
        payments.add(payment)
        notifyItemInserted(payments.size - 1)
    }

    fun clear() {
        // A fresh list replaces the old one, and the full-change notification redraws every row.
        payments = ArrayList()
        notifyDataSetChanged()
    }
}
