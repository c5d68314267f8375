package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

/**
 * An item's minimum and maximum stock at a location.
 */
class ReorderPoint : Serializable {
    var id: Int? = null
    var locationId: Int? = null
    var min: Quantity? = null
    var max: Quantity? = null
}
