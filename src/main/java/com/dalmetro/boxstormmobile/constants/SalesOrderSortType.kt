/*
 * Sort choices for sales orders: value is the label shown, while the JSON name is a field path for
 * two of them.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName

enum class SalesOrderSortType(val value: String) {
    @SerializedName("Recent")
    RECENT("Recent"),
    /**
     * Gson writes NAME as "customer.displayName", but fromString expects "Name".
     */
    @SerializedName("customer.displayName")
    NAME("Name"),
    @SerializedName("number")
    NUMBER("Number");

    override fun toString(): String {
        return value
    }

    companion object {
        fun stringValues() = values().map { it.value }

        fun searchString(status: String): String {
            return status
        }

        /**
         * Any unmatched label falls back to NAME rather than null.
         */
        fun fromString(value: String) : SalesOrderSortType {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return NAME
        }
    }
}
