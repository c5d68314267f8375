/*
 * Builds the update body for a whole sales order from a SalesOrder. Each line item and each custom
 * address is wrapped in its own PUT-body type. Required fields are unwrapped with `!!`, so an
 * order missing any of them fails while this body is being built.
 */
package com.dalmetro.boxstormmobile.api

import com.dalmetro.boxstormmobile.dalmetro_objects.AddressPUTBody
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder

class SalesOrderPUTBody(salesOrder: SalesOrder) {

    private var id: Int
    private var version: Int
    private var number: String
    private var customerId: Int
    private var paymentTermId: Int
    private var locationId: Int
    private var salesOrderStatus: String
    private var customerPONumber: String?

    private var emails: String
    private var useCustomerBillTo: Boolean
    private var addressBillTo: AddressPUTBody?
    private var useCustomerShipTo: Boolean
    private var addressShipTo: AddressPUTBody?
    private var salesOrderItemList: List<SalesOrderLineItemPUTBody>

    private var salesTaxId: Int?
    private var representativeId: Int?

    private var notes: String

    /**
     * This throws NullPointerException if the order has no id, version, number, customer, payment
     * term, location, status, bill-to/ship-to flags or item list.
     */
    init {
        this.id = salesOrder.id!!
        this.version = salesOrder.version!!
        this.number = salesOrder.number!!
        this.customerId = salesOrder.customerId!!
        this.paymentTermId = salesOrder.paymentTermId!!
        this.locationId = salesOrder.locationId!!
        this.salesOrderStatus = salesOrder.salesOrderStatus!!.value
        this.customerPONumber = salesOrder.customerPONumber

        // A missing email list and missing notes are sent as empty strings, not null.
        this.emails = salesOrder.emails ?: ""
        this.useCustomerBillTo = salesOrder.useCustomerBillTo!!
        // When the customer's bill-to is used, no address is sent; otherwise the order's own
        // bill-to address must be present. The ship-to address follows the same rule.
        this.addressBillTo = if (useCustomerBillTo) null else AddressPUTBody(salesOrder.addressBillTo!!)
        this.useCustomerShipTo = salesOrder.useCustomerShipTo!!
        this.addressShipTo = if (useCustomerShipTo) null else AddressPUTBody(salesOrder.addressShipTo!!)
        this.salesOrderItemList = salesOrder.salesOrderItemList!!.map { s -> SalesOrderLineItemPUTBody(s) }

        this.salesTaxId = salesOrder.salesTaxId
        this.representativeId = salesOrder.representativeId

        this.notes = salesOrder.notes ?: ""
    }
}
