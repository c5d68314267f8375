/*
 * Pairs each card brand's display name with its drawable image. Gson reads a brand from JSON by
 * the text in its SerializedName, which equals its value.
 */
package com.dalmetro.boxstormmobile.constants

import com.dalmetro.boxstormmobile.R
import com.google.gson.annotations.SerializedName

enum class CardType(val value: String, val imageID: Int) {
    @SerializedName("Visa")
    VISA("Visa", R.drawable.visa),

    @SerializedName("MasterCard")
    MASTERCARD("MasterCard", R.drawable.mastercard),

    @SerializedName("Discover")
    DISCOVER("Discover", R.drawable.discover),

    @SerializedName("American Express")
    AMERICAN_EXPRESS("American Express", R.drawable.american_express),

    @SerializedName("Diners Club")
    DINERS_CLUB("Diners Club", R.drawable.diners_club),

    @SerializedName("JCB") JCB("JCB", R.drawable.jcb);

    companion object {
        /**
         * This is an exact, case-sensitive match on value, so any unknown or differently cased
         * name returns null.
         */
        fun fromString(value: String) = values().firstOrNull { it.value == value }

        fun stringValues() = values().map { it.value }
    }
}
