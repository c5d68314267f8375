/*
 * Serializable holder of an item's identity, unit of measure, location and stock figures (on hand,
 * on PO, on SO, min, max, qty), all nullable and null by default.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class ReorderItem : Serializable {

    var itemId: Int? = null
    var itemName: String? = null
    var itemDescription: String? = null
    var uomName: String? = null
    var uomId: Int? = null
    var onHand: Float? = null
    var onPO: Float? = null
    var onSO: Float? = null
    var min: Float? = null
    var max: Float? = null
    var qty: Float? = null
    var locationId: Int? = null
}
