/*
 * Holds a sales order as nested objects plus their ids, and builds the shape sent to the server.
 * The setters for customer, location, payment term, representative and sales tax copy the object's
 * id into the matching id field, and the customer setter also replaces emails. Three of those id
 * fields can be set from outside only through their object. prepareForAPI builds a fresh order
 * that carries ids instead of nested objects and hands each line item to its own prepareForAPI.
 * DIFF lets a RecyclerView adapter match orders by id and redraw them when the version changes.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import androidx.recyclerview.widget.DiffUtil

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.exceptions.MissingInformationException

import java.io.Serializable
import java.util.Date

class SalesOrder : Serializable {

    companion object {
        /**
         * Contents are compared by id and version, so an order changed on the server is bound
         * again.
         */
        val DIFF = object : DiffUtil.ItemCallback<SalesOrder>() {
            override fun areItemsTheSame(oldItem: SalesOrder,
                                         newItem: SalesOrder): Boolean {
                // Two orders whose ids are both null count as the same item, because null == null
                // is true.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: SalesOrder,
                                            newItem: SalesOrder): Boolean {
                return oldItem.id == newItem.id && oldItem.version == newItem.version
            }
        }
    }

    var addressBillTo: Address? = null
    var addressShipTo: Address? = null
    var amountIncludeTax: Boolean? = null

    var customer: Customer? = null
        set(value) {
            field = value
            customerId = value?.id
            // This reads the field just assigned, so emails is overwritten with the customer's
            // email, or set to null when the customer is cleared.
            emails = customer?.email
        }

    var customerId: Int? = null
    var customerPONumber: String? = null
    var dateCreated: Date? = null
    var dateDue: Date? = null
    var dateFulfilled: Date? = null
    var dateLastModified: Date? = null
    var deleted: Boolean? = null
    var discountTotal: Float? = null
    var emails: String? = null
    var grandTotal: Float? = null
    var id: Int? = null

    var location: Location? = null
    set(value) {
        field = value
        locationId = value?.id
    }

    var locationId: Int? = null
        private set
    var notes: String? = null
    var number: String? = null
    var paymentList: ArrayList<Payment>? = null

    var paymentTerm: PaymentTerm? = null
        set(value) {
            field = value
            paymentTermId = paymentTerm?.id
        }

    var paymentTermId: Int? = null
        private set
    var paymentTotal: Float? = null

    var representative: SalesRep? = null
        set(value) {
            field = value
            representativeId = value?.id
        }

    var representativeId: Int? = null
    var salesOrderItemList: ArrayList<SalesOrderLineItem>? = null
    var salesOrderStatus: SalesOrderStatus? = null

    var salesTax: Tax? = null
        set(value) {
            field = value
            salesTaxId = salesTax?.id
        }

    var salesTaxId: Int? = null
        private set
    var subtotal: Float? = null
    var taxRate: Float? = null
    var taxTotal: Float? = null
    var useCustomerBillTo: Boolean? = null
    var useCustomerShipTo: Boolean? = null
    var version: Int? = null

    /**
     * Keeps lines whose deleted flag is false or null. A null list gives null rather than an empty
     * array.
     */
    val salesOrderItemListNonDeleted: Array<SalesOrderLineItem>?
        get() = salesOrderItemList?.filter { it.deleted != true }?.toTypedArray()

    /**
     * Returns true at the first line whose deleted flag is exactly false (null skips the line),
     * whose status is not FULFILLED and whose item is not a KIT. A line with no item counts as not
     * a kit.
     */
    fun hasUntrackedUnfulfilledItems() : Boolean {
        salesOrderItemList?.let {
            it.forEach { lineItem ->
                if (lineItem.deleted == false) {
                    if (lineItem.salesOrderItemStatus != SalesOrderItemStatus.FULFILLED && lineItem.item?.itemType != ItemType.KIT) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun prepareForAPI(): SalesOrder {

        // Inside apply, bare names are the new order's properties and this@SalesOrder reads the
        // source. Assigning ids rather than objects leaves the copy's nested customer, location,
        // term, tax and representative null, so the customer setter never overwrites the emails
        // copied below. Dates other than dateDue, the totals, the payments and deleted are not
        // copied.
        val saleToSend = SalesOrder().apply {
            salesOrderStatus = this@SalesOrder.salesOrderStatus
            number = this@SalesOrder.number
            customerId = this@SalesOrder.customerId ?: this@SalesOrder.customer?.id
            customerPONumber = this@SalesOrder.customerPONumber
            paymentTermId = this@SalesOrder.paymentTermId ?: this@SalesOrder.paymentTerm?.id
            salesTaxId = this@SalesOrder.salesTaxId ?: this@SalesOrder.salesTax?.id
            id = this@SalesOrder.id
            locationId = this@SalesOrder.locationId ?: this@SalesOrder.location?.id
            notes = this@SalesOrder.notes
            representativeId = this@SalesOrder.representativeId ?: this@SalesOrder.representative?.id
            addressBillTo = this@SalesOrder.addressBillTo
            addressShipTo = this@SalesOrder.addressShipTo
            amountIncludeTax = this@SalesOrder.amountIncludeTax
            dateDue = this@SalesOrder.dateDue
            emails = this@SalesOrder.emails
            // Null flags are sent as false.
            useCustomerBillTo = this@SalesOrder.useCustomerBillTo ?: false
            useCustomerShipTo = this@SalesOrder.useCustomerShipTo ?: false
            version = this@SalesOrder.version

            try {
                // Each line is converted by its own prepareForAPI, and a
                // MissingInformationException from any line leaves this method without returning
                // an order. A null list stays null.
                salesOrderItemList = this@SalesOrder.salesOrderItemList?.map { it.prepareForAPI() }?.let {
                    ArrayList(it)
                }
            } catch (e: MissingInformationException) {
                throw e
            }
        }

        return saleToSend
    }
}
