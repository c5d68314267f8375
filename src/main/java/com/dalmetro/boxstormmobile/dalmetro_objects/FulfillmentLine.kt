/*
 * Builds a serializable fulfillment row from a sales order line item, copying its id, unit, pick
 * location and type. Each new row starts checked, with both quantities set from the line's
 * quantityToFulfill. When the line has no item, a bare Item holding only the line's description is
 * created, or an empty description if that is null too.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import java.io.Serializable

class FulfillmentLine(salesOrderLineItem: SalesOrderLineItem): Serializable {

    public var checked: Boolean = true
    public var lineItemID: Int? = null
    public var qtyToFulfill: Quantity? = null
    public var qtyTotal: Quantity? = null
    /**
     * The constructor never sets this, so it stays null until something assigns it.
     */
    public var qtyOnHand: Quantity? = null
    public var uom: Uom? = null
    public var item: Item
    public var pickLocation: Location? = null
    public var salesOrderLineItemType: SalesOrderLineItemType? = null


    init {
        this.lineItemID = salesOrderLineItem.id
        this.qtyToFulfill = Quantity(salesOrderLineItem.quantityToFulfill)
        // Two separate Quantity instances are built from the same value, so the two quantities
        // start equal but are distinct objects.
        this.qtyTotal = Quantity(salesOrderLineItem.quantityToFulfill)
        this.uom = salesOrderLineItem.uom
        this.item = salesOrderLineItem.item ?: makeItem(salesOrderLineItem.description ?: "")
        this.pickLocation = salesOrderLineItem.pickLocation
        this.salesOrderLineItemType = salesOrderLineItem.salesOrderItemType
    }

    // Stand-in item for line items that carry only a description
    private fun makeItem(description: String): Item{
        val item = Item()
        item.description = description
        return item
    }
}
