/*
 * Mutable record of one scanned item: its quantity, unit of measure, tracking values and the unit
 * names the item allows. Quantity starts null and grows through addOne, and tracking values are
 * appended one at a time. The entry can be cloned, serialized or parcelled, though a parcel
 * carries only the item.
 */
package com.dalmetro.boxstormmobile

import android.os.Parcel
import android.os.Parcelable

import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingValue

class ScanEntry(item: Item) : java.io.Serializable, Cloneable, Parcelable {

    public var qty: Quantity? = null
    public var uom: Uom? = item.defaultUom
    public var item: Item = item
    public var trackingValues: ArrayList<TrackingValue> = ArrayList()
    /**
     * uom and uoms are taken from the item at construction and don't follow a later reassignment
     * of item.
     */
    public var uoms: ArrayList<String> = item.possibleUOMNames.toCollection(ArrayList())

    /**
     * Object.clone makes a shallow copy, so the clone shares the same item, qty and trackingValues
     * list.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    val itemID: Int? get() {
        return item.id
    }

    val itemName: String? get() {
        return item.name
    }

    fun addOne() {
        // A null qty becomes ONE; otherwise the result of qty.add(ONE) replaces it.
        qty = qty?.add(Quantity.ONE) ?: Quantity.ONE
    }

    fun addTrackingValue(trackingValue: TrackingValue) {
        trackingValues.add(trackingValue)
    }

    fun getTrackingAsString(): String {
        return trackingValues.joinToString()
    }

    /**
     * This overloads rather than overrides Any.equals, so collections won't use it. It is true
     * when the item IDs match and every tracking value of the argument is in this entry. Example:
     * this [A,B] and other [A] gives true; swapped, it gives false.
     */
    fun equals(scanEntry: ScanEntry): Boolean {
        var allValuesEqual = true
        for (trackingValue in scanEntry.trackingValues) {
            if (allValuesEqual && trackingValues.contains(trackingValue)) {
                continue
            }
            allValuesEqual = false
        }
        return scanEntry.itemID == this.itemID && allValuesEqual
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only the item is written, so createFromParcel rebuilds an entry with null qty, the
        // item's default uom and no tracking values.
        out.writeSerializable(item)
    }

    companion object CREATOR : Parcelable.Creator<ScanEntry> {
        override fun createFromParcel(parcel: Parcel): ScanEntry {
            val item = parcel.readSerializable() as Item
            return ScanEntry(item)
        }

        override fun newArray(size: Int): Array<ScanEntry?> {
            return arrayOfNulls(size)
        }
    }
}
