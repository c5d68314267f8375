/*
 * Gson maps each status to its SerializedName string; NONE has none, so it is read and written by
 * its constant name.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A sales-order line's fulfillment status.
 */
enum class SalesOrderItemStatus(val value: String) : Serializable {
    NONE("None"),
    @SerializedName("Unfulfilled") UNFULFILLED("Unfulfilled"),
    @SerializedName("Partial") PARTIAL("Partial"),
    @SerializedName("Fulfilled") FULFILLED("Fulfilled");
}
