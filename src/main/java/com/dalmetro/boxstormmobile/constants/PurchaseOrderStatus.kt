/*
 * Purchase order states whose JSON names and labels are the same strings; toString returns that
 * label, so printing a status shows it.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName

enum class PurchaseOrderStatus(val value: String) {
    @SerializedName("Open")
    OPEN("Open"),
    @SerializedName("Quote")
    QUOTE("Quote"),
    @SerializedName("Accepted")
    ACCEPTED("Accepted"),
    @SerializedName("Partial")
    PARTIAL("Partial"),
    @SerializedName("Fulfilled")
    FULFILLED("Fulfilled");

    override fun toString(): String {
        return value
    }
}
