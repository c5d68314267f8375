/*
 * Fills one payment row with its date, transaction type, amount, details and card image. The date
 * goes through the shared formatter from Util. The context is passed in on each call because it is
 * needed only to load the card drawable.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Payment
import com.dalmetro.boxstormmobile.util.Util

class PaymentAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val date = view.findViewById<TextView>(R.id.payment_list_item_date)
    private val type = view.findViewById<TextView>(R.id.payment_list_item_type)
    private val amount = view.findViewById<TextView>(R.id.payment_list_item_amount)
    private val details = view.findViewById<TextView>(R.id.payment_list_item_details)
    private val card = view.findViewById<ImageView>(R.id.payment_list_item_card_image)

    fun populate(context: Context, payment: Payment) {
        date?.text = Util.getBSDateFormatter().format(payment.date)
        type?.text = payment.transactionInfoString
        amount?.text = Util.toMoneyString(payment.amount)
        details?.text = payment.detailsString
        // With no card type the drawable is set to null, so the image is cleared rather than left
        // showing an earlier payment's card.
        card?.run {
            setImageDrawable(
                payment.creditCardType?.let { cardType ->
                    ContextCompat.getDrawable(context, cardType.imageID)
                }
            )
        }
    }
}
