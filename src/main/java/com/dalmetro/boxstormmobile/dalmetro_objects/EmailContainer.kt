/*
 * Holds an optional email for each of four order statuses. It offers a lookup by status string and
 * another by SalesOrderStatus enum, and both return null when no email matches.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import java.util.Locale

class EmailContainer {
    val Accepted: Email? = null
    val Fulfilled: Email? = null
    val Partial: Email? = null
    val Quote: Email? = null

    /**
     * Lowercases with Locale.ROOT, so "ACCEPTED" and "accepted" both match, independent of the
     * device locale.
     */
    fun get(orderStatus: String): Email? {
        return when (orderStatus.toLowerCase(Locale.ROOT)) {
            "accepted" -> Accepted
            "fulfilled" -> Fulfilled
            "partial" -> Partial
            "quote" -> Quote
            else -> null
        }
    }

    /**
     * Returns null for a null status or any status other than these four.
     */
    fun get(orderStatus: SalesOrderStatus?): Email? {
        return when (orderStatus) {
            SalesOrderStatus.QUOTE -> Quote
            SalesOrderStatus.ACCEPTED -> Accepted
            SalesOrderStatus.PARTIAL -> Partial
            SalesOrderStatus.FULFILLED -> Fulfilled
            else -> null
        }
    }
}
