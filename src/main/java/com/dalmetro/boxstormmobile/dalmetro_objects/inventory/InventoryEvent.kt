/*
 * Holds one inventory change for an item: its event type, quantity, unit of measure, cost,
 * location ids and tracking logs. Events come from a scan, from explicit values, or from a move
 * between two locations. For a CYCLE event the quantity is stored as totalLocationQty; for any
 * other type it is stored as changeQty. The quantity is copied onto one TrackingLog, and that log
 * is added to trackingLogList only when tracking values were given.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import android.os.Parcel
import android.os.Parcelable

import com.dalmetro.boxstormmobile.ScanEntry
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.data_types.Money

import java.io.Serializable

class InventoryEvent : Serializable, Cloneable, Parcelable {
    var averageCost: Money? = null
    var changeQty: Quantity? = null
    var cost: Money? = null
    var inventoryEventType: InventoryEventType? = null
    var inventoryEventTypeId: Long? = null
    var itemId: Int? = null
    var item: Item? = null
    var uom: Uom? = null
    var uomId: Long? = null
    var location: Location? = null
    var locationId: Int? = null
    var notes: String? = null
    var totalLocationQty: Quantity? = null
    /**
     * Starts empty; each constructor adds at most one log to it.
     */
    var trackingLogList: MutableList<TrackingLog> = arrayListOf()

    //For tracking type move
    var moveToTrackingLogList: List<TrackingLog>? = null
    /**
     * Only the move constructor sets this; it holds the destination, and locationId holds the
     * source.
     */
    var moveToLocationId: Int? = null


    constructor() {}

    //Builds an event from a scanned entry
    constructor(scanEntry: ScanEntry, eventType: InventoryEventType) {
        this.inventoryEventTypeId = eventType.id.toLong()
        this.inventoryEventType = eventType
        itemId = scanEntry.itemID
        // The scanned UOM wins. The item's default UOM is used only when the scan has none.
        uomId = if (scanEntry.uom?.id != null) scanEntry.uom?.id else scanEntry.item.defaultUom_id
        item = scanEntry.item
        uom = scanEntry.uom ?: scanEntry.item.defaultUom
        cost = scanEntry.item.cost
        notes = scanEntry.item.notes
        val trackingLog = TrackingLog()

        // A cycle count records the total now at the location, while every other type records a
        // change by that amount.
        if (eventType === InventoryEventType.CYCLE) {
            totalLocationQty = scanEntry.qty
            // The log gets a new Quantity built from the value's toInt(). If the qty or its value
            // is null, the log's totalQty stays unset.
            scanEntry.qty?.value?.toInt()?.let { trackingLog.totalQty = Quantity(it) }
        } else {
            // The event gets a new Quantity wrapping the scanned qty, while the log keeps a
            // reference to scanEntry.qty itself.
            changeQty = Quantity(scanEntry.qty)
            trackingLog.changeQty = scanEntry.qty
        }

        // With no tracking values the log built above is dropped, so trackingLogList stays empty.
        if (scanEntry.trackingValues.size > 0) {
            trackingLog.trackingValueList = scanEntry.trackingValues
            trackingLogList.add(trackingLog)
        }
    }

    /**
     * Unlike the scan constructor, this stores only the ids of item, uom and location, so the
     * item, uom and location fields stay null.
     */
    constructor(item: Item, eventType: InventoryEventType, qty: Quantity, uom: Uom, location: Location?, trackingValues: HashMap<TrackingType, String>, notes: String?, cost: Money?) {
        this.inventoryEventTypeId = eventType.id.toLong()
        this.inventoryEventType = eventType
        val trackingLog = TrackingLog()

        if (eventType === InventoryEventType.CYCLE) {
            totalLocationQty = qty
            trackingLog.totalQty = qty
        } else {
            changeQty = qty
            trackingLog.changeQty = qty
        }

        if (trackingValues.isNotEmpty()) {
            // Each map entry becomes one TrackingValue on the single log. The order follows the
            // HashMap's iteration order.
            for ((trackingType, value) in trackingValues) {
                val trackingValue = TrackingValue(trackingType, value)
                trackingLog.trackingValueList.add(trackingValue)
            }
            trackingLogList.add(trackingLog)
        }

        itemId = item.id
        uomId = uom.id
        locationId = location?.id
        this.notes = notes
        this.cost = cost
    }

    //Move event from one location to another
    constructor(item: Item, qty: Quantity, uom: Uom, fromLocation: Location?, toLocation: Location?, trackingValues: HashMap<TrackingType, String>, notes: String?, cost: Money?) {
        // The type is always MOVE, so the quantity always goes to changeQty and never to
        // totalLocationQty.
        this.inventoryEventTypeId = InventoryEventType.MOVE.id.toLong()
        this.inventoryEventType = InventoryEventType.MOVE
        val trackingLog = TrackingLog()
        changeQty = qty
        trackingLog.changeQty = qty

        if (trackingValues.isNotEmpty()) {
            for ((trackingType, value) in trackingValues) {
                val trackingValue = TrackingValue(trackingType, value)
                trackingLog.trackingValueList.add(trackingValue)
            }
            trackingLogList.add(trackingLog)
        }

        itemId = item.id
        uomId = uom.id
        locationId = fromLocation?.id
        this.notes = notes
        this.cost = cost
        moveToLocationId = toLocation?.id
        // This is the same list object as trackingLogList, so a log added to either one shows in
        // both.
        moveToTrackingLogList = trackingLogList
    }

    /**
     * Compares only itemId, so two events whose itemId is null also count as the same item.
     */
    fun sameItem(event: InventoryEvent): Boolean {
        return itemId == event.itemId
    }

    public override fun clone(): InventoryEvent {
        val inventoryEvent = InventoryEvent()
        inventoryEvent.averageCost = Money(averageCost)
        inventoryEvent.changeQty = changeQty
        // When the event has no cost of its own, the copy takes the item's cost, or null if item
        // is null too.
        inventoryEvent.cost = if (cost != null) cost else item?.cost
        inventoryEvent.inventoryEventTypeId = inventoryEventTypeId
        inventoryEvent.inventoryEventType = inventoryEventType
        inventoryEvent.item = item
        inventoryEvent.itemId = itemId
        inventoryEvent.location = location
        inventoryEvent.locationId = locationId
        inventoryEvent.notes = notes
        inventoryEvent.totalLocationQty = totalLocationQty
        inventoryEvent.uom = uom
        inventoryEvent.uomId = uomId
        // The copy gets its own list, but it holds the same TrackingLog objects. The next line
        // keeps moveToTrackingLogList pointing at the source event's list, not at this new list.
        inventoryEvent.trackingLogList = ArrayList(trackingLogList)
        inventoryEvent.moveToTrackingLogList = moveToTrackingLogList
        inventoryEvent.moveToLocationId = moveToLocationId

        return inventoryEvent
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<InventoryEvent> {
        override fun createFromParcel(parcel: Parcel): InventoryEvent {
            parcel.readInt()
            return InventoryEvent()
        }

        override fun newArray(size: Int): Array<InventoryEvent?> {
            return arrayOfNulls(size)
        }
    }
}
