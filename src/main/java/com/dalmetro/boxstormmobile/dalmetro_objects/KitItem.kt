/*
 * Links one component item, with a quantity, unit and discount, to a kit. Assigning item or uom
 * fills the related id fields, and total prices the line through the item's getPriceInUOM.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable
import java.math.BigDecimal

class KitItem: Serializable {
    var quantity: Quantity? = null
    var discount: BigDecimal? = null
    var item: Item? = null
        set(value){
            field = value
            itemId = value?.id
            discount = BigDecimal.ZERO
            uom = field?.defaultUom
            uomId = field?.defaultUom_id?.toInt()
            deleted = false
        }
    var uom: Uom? = null
        set(value){
            field = value
            // Reads the new field, so setting uom to null also clears uomId.
            uomId = uom?.id?.toInt()
        }
    var itemId: Int? = null
    var id: Int? = null
    var uomId: Int? = null
    var kitParentItemId: Int? = null
    var version: Int? = null
    var deleted: Boolean? = null
    // Quantity times unit price, less the discount fraction; zero when anything is missing
    val total: BigDecimal
        get() = item?.let { kitItem ->
            quantity?.value
                ?.multiply(kitItem.getPriceInUOM(uomId).bigDecimal)
                ?.multiply(BigDecimal.ONE - (discount ?: BigDecimal.ZERO))
        } ?: BigDecimal.ZERO
}
