/*
 * One item within a fulfillment: a quantity, the order-item id, and tracking logs, mapped to JSON
 * keys by Gson.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingLog
import com.google.gson.annotations.SerializedName

class FulfillmentItem{
    @SerializedName("qtyToFulfill") var fulfillmentQty: Quantity? = null
    @SerializedName("orderItemId") var orderItemID: Int? = null
    /**
     * Starts as null, so tracking logs are added only after a list has been assigned here.
     */
    @SerializedName("trackingLogList") var trackingLogList: ArrayList<TrackingLog>? = null
}
