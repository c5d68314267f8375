/*
 * Records tracking data for an inventory event, as a tracking type and value, a list of
 * TrackingValue entries, and change or total quantities. Two logs are equal when they share
 * trackingValue and trackingTypeId, whatever their quantities or ids. clone copies only part of
 * the fields, and isNull tells whether a log has had nothing set.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity

import java.io.Serializable
import java.util.Date
import java.util.Locale

class TrackingLog : Serializable, Cloneable {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    var id: Int? = null
    var version: Int? = null
    var dateLastModified: Date? = null
    var dateCreated: Date? = null
    var inventoryEvent_id: Long? = null
    var trackingValue: String? = null
    var trackingValueList: ArrayList<TrackingValue> = arrayListOf()
    var trackingType: TrackingType? = null
    var trackingTypeId: Long? = null
    var lineNumber: Long? = null
    var qty: Float? = null
    var changeQty: Quantity? = null
    var totalQty: Quantity? = null
    // </editor-fold>

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val entry = other as TrackingLog
        // The other fields, including the quantities and trackingValueList, do not affect
        // equality. The same two fields feed hashCode.
        return if (trackingValue != entry.trackingValue) false else trackingTypeId == entry.trackingTypeId
    }

    override fun hashCode(): Int {
        var result = if (trackingValue != null) trackingValue.hashCode() else 0
        result = 31 * result + if (trackingTypeId != null) trackingTypeId.hashCode() else 0
        return result
    }

    override fun toString(): String {
        // trackingType must be set, because !! throws on null, for example when only
        // trackingTypeId was filled.
        return String.format(Locale.US, "%s: %s", trackingType!!.name, trackingValue)
    }

    /**
     * Copies the line number, event id, tracking type and value, and wraps changeQty in a new
     * Quantity. The id, version, dates, qty, totalQty and trackingValueList are left at their
     * defaults.
     */
    public override fun clone(): TrackingLog {
        val newLog = TrackingLog()
        newLog.lineNumber = lineNumber
        newLog.changeQty = Quantity(changeQty)
        newLog.inventoryEvent_id = inventoryEvent_id
        newLog.trackingType = trackingType
        newLog.trackingTypeId = trackingTypeId
        newLog.trackingValue = trackingValue
        return newLog
    }

    /**
     * This is true only while every field is still null and trackingValueList is empty, as in a
     * freshly constructed log.
     */
    val isNull: Boolean
        get() = (id == null && version == null && dateLastModified == null && dateCreated == null
                && inventoryEvent_id == null && trackingValue == null && trackingValueList.isEmpty()
                && trackingType == null && trackingTypeId == null && lineNumber == null
                && qty == null && changeQty == null && totalQty == null)
}
