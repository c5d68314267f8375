package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import java.io.Serializable

/**
 * A kind of value tracked for an item's stock, such as a lot number or an expiry date. Types sort by name.
 */
class TrackingType : Serializable, Comparable<TrackingType> {
    var id: Long? = null
    var name: String = ""
    var trackingDataType: TrackingDataTypeConst? = null

    override fun compareTo(other: TrackingType) = compareValuesBy(this, other, { it.name }, { it.id })
}
