/*
 * Converts one sales-order line item into the body used to update it, copying its fields and
 * turning its type and status enums into their string values. Kit sub-items are converted by this
 * same constructor, so the shipping/service rule below also applies at every nesting level. The
 * fields are private and have no getters, so they can only be read by reflection.
 */
package com.dalmetro.boxstormmobile.api

import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType

class SalesOrderLineItemPUTBody(lineItem: SalesOrderLineItem) {
    private var id: Int? = null
    private var version: Int? = null
    private var lineNumber: Int? = null
    private var itemId: Int? = null
    private var quantity: Float? = null
    private var quantityFulfilled: Float? = null
    private var salesOrderId: Int? = null
    private var uomId: Int? = null
    private var price: Float? = null
    private var pickLocationId: Int? = null
    private var salesOrderItemType: String? = null
    private var salesOrderItemStatus: String? = null
    private var description: String? = null
    private var discount: Float? = null
    private var deleted: Boolean? = null
    private var cost: Float? = null
    private var total: Float? = null
    private var orderKitItemList: List<SalesOrderLineItemPUTBody>? = null

    init {
        this.id = lineItem.id
        this.version = lineItem.version
        this.lineNumber = lineItem.lineNumber
        this.itemId = lineItem.itemId
        this.quantity = lineItem.quantity
        this.quantityFulfilled = lineItem.quantityFulfilled
        this.salesOrderId = lineItem.salesOrderId
        this.uomId = lineItem.uomId
        this.price = lineItem.price
        this.pickLocationId = lineItem.pickLocationId
        // The item type may be null, and then the copied string stays null; the status value is
        // read without a null check.
        this.salesOrderItemType = lineItem.salesOrderItemType?.value
        this.salesOrderItemStatus = lineItem.salesOrderItemStatus.value
        this.description = lineItem.description
        this.discount = lineItem.discount
        this.deleted = lineItem.deleted
        // Cost starts as null and is filled in only by the shipping/service branch below, so every
        // other line is sent without a cost.
        this.cost = null
        this.total = lineItem.total
        // A null kit list stays null rather than becoming an empty list.
        this.orderKitItemList = lineItem.orderKitItemList?.map { k -> SalesOrderLineItemPUTBody(k) }

        // Sale lines for shipping or service items carry a cost instead of a pick location
        if (lineItem.salesOrderItemType == SalesOrderLineItemType.SALE
                && (lineItem.item?.itemType == ItemType.SHIPPING
                        || lineItem.item?.itemType == ItemType.SERVICE)) {
            // The line's own cost wins; otherwise the item's cost is converted from its BigDecimal
            // to a Float. Example: a SALE line for a SHIPPING item with no line cost and an item
            // cost of 12.50 sends cost 12.5. If both are null, cost stays null.
            this.cost = lineItem.cost ?: lineItem.item?.cost?.bigDecimal?.toFloat()

            // This clears the pick location copied earlier in the constructor.
            this.pickLocationId = null
        }
    }
}
