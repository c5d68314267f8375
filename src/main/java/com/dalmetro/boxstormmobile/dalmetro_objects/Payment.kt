/*
 * A payment on a sales order or customer, with card or check details kept beside it. Two derived
 * strings join the type fields and pick, by payment type, which details line to show.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.constants.CardType
import com.dalmetro.boxstormmobile.constants.PaymentType
import java.io.Serializable
import java.util.Date

class Payment : Serializable {
    var id: Int? = null
    var date: Date = Date()
    var amount: Float? = null
    var salesOrderId: Int? = null
    var customerId: Int? = null
    var transactionType: String? = null
    var paymentType: PaymentType? = null
    var nameOnCard: String? = null
    var creditCardType: CardType? = null
    var lastFour: String? = null
    var expirationMonth: Int? = null
    var expirationYear: Int? = null
    var referenceNumber: String? = null

    /**
     * For example "Charge - Card".
     */
    val transactionInfoString: String
        get() = listOfNotNull(transactionType, paymentType?.value).joinToString(" - ")

    /**
     * The card and its last four digits, or the check's reference number; nothing for cash.
     */
    val detailsString: String?
        get() = when (paymentType) {
            // Without a card type the result is trimmed, giving for example "****4242".
            PaymentType.CARD -> "${creditCardType?.value ?: ""} ****$lastFour".trim()
            // For example, reference 1001 gives "Check #1001".
            PaymentType.CHECK -> "Check #$referenceNumber"
            else -> null
        }
}
