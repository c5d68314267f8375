/*
 * Sales order states flag whether an order can still be picked and whether it has fulfillments.
 * The companion turns status labels, including the extra choices "All" and "Unfulfilled", into
 * search strings.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName

enum class SalesOrderStatus(val value: String, val pickable : Boolean, val hasFulfillments : Boolean) {
    @SerializedName("Quote")
    QUOTE("Quote", true, false),
    @SerializedName("Accepted")
    ACCEPTED("Accepted", true, false),
    @SerializedName("Partial")
    PARTIAL("Partial", false, true),
    @SerializedName("Fulfilled")
    FULFILLED("Fulfilled", false, true);

    override fun toString(): String {
        return value
    }

    companion object {
        fun stringValues() = values().map { it.value }
        fun fromString(value: String) : SalesOrderStatus? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }

        /**
         * Holds QUOTE and ACCEPTED, built once in declaration order.
         */
        val pickable: List<SalesOrderStatus> = values().filter { it.pickable }

        const val UNFULFILLED = "Unfulfilled"
        /**
         * joinToString uses the overridden toString, giving "Quote|Accepted|Partial".
         */
        private val unfulfilledSearchString: String = values().filter { it != FULFILLED }.joinToString("|")

        /**
         * "All" becomes an empty string and "Unfulfilled" the joined list; any other label passes
         * through unchanged.
         */
        fun searchString(status: String): String {
            var searchString = status

            if (status == "All") {
                searchString = ""
            } else if (status == UNFULFILLED) {
                searchString = unfulfilledSearchString
            }

            return searchString
        }
    }
}
