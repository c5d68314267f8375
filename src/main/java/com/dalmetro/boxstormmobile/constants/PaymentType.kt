/*
 * Payment methods, each with a short label and a separate Gson JSON name.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName

enum class PaymentType(val value: String) {
    @SerializedName("Credit/Debit")
    CARD("Card"),
    @SerializedName("Cash")
    CASH("Cash"),
    @SerializedName("Check")
    CHECK("Check");

    companion object {
        /**
         * Matches the value field, not the JSON name, so "Credit/Debit" yields null while "Card"
         * yields CARD.
         */
        fun fromValue(value: String) : PaymentType? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }
}
