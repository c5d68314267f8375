/*
 * Describes a fulfillment request: an order id, a date, and the items to fulfill. Gson maps the
 * fields to differently named JSON keys.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingLog
import com.google.gson.annotations.SerializedName

import java.util.Date

class Fulfillment{
    @SerializedName("dateToFulfill") var fulfillmentDate: Date? = null
    @SerializedName("orderId") var salesOrderID: Int? = null
    @SerializedName("orderItemList") var orderItemList = ArrayList<FulfillmentItem>()

    /**
     * Adds the same log to every item with that order-item id, so duplicates each get it. An item
     * whose log list is null is skipped, and no match leaves the fulfillment unchanged.
     */
    fun addTrackingLogToOrderItem(orderItemID: Int, trackingLog: TrackingLog) {
        for (fulfillmentItem in this.orderItemList) {
            if (fulfillmentItem.orderItemID != null && fulfillmentItem.orderItemID == orderItemID) {
                fulfillmentItem.trackingLogList?.add(trackingLog)
            }
        }
    }
}
