/*
 * Sales order status filter values, each carrying the display string that toString returns and
 * fromString parses back.
 */
package com.dalmetro.boxstormmobile

enum class SharedPreferencesSalesOrderStatus(val value: String) {

    QUOTE ("Quote"),
    ACCEPTED ("Accepted"),
    PARTIAL ("Partial"),
    FULFILLED ("Fulfilled"),
    UNFULFILLED ("Unfulfilled"),
    ALL ("All");

    override fun toString(): String {
        return this.value
    }

    companion object {
        fun fromString(value: String): SharedPreferencesSalesOrderStatus {
            // Exact, case-sensitive match; any other string, including "All", maps to ALL.
            return when (value) {
                QUOTE.toString() -> QUOTE
                ACCEPTED.toString() -> ACCEPTED
                PARTIAL.toString() -> PARTIAL
                FULFILLED.toString() -> FULFILLED
                UNFULFILLED.toString() -> UNFULFILLED
                else -> ALL
            }
        }
    }
}
