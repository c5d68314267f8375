/*
 * Holds purchase order status counts, each starting at -1 until assigned.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.stats

import java.io.Serializable

class PurchaseOrderStats: Serializable {
    var openStatusCount: Int = -1
    var partialStatusCount: Int = -1
    var allOpenStatusCount: Int = -1
}
