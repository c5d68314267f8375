package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class Customer : Serializable {
    var id: Int? = null
    var version: Int? = null
    var displayName: String? = null
    var phone: String? = null
    var mobile: String? = null
    var fax: String? = null
    var email: String? = null
    var other: String? = null
    var url: String? = null
    var notes: String? = null
    var paymentTerm: PaymentTerm? = null
    var paymentTermId: Int? = null
    var representative: SalesRep? = null
    var representativeId: Int? = null
    var parentCustomer: Customer? = null
    var parentCustomerId: Int? = null
    var addressBillTo: Address = Address()
    var addressShipTo: Address = Address()
    var useBillToAsShipTo: Boolean? = null

    /**
     * Copies the fields the API takes. The picked term, rep and parent go by id alone, so a null id clears one;
     * preparing the copy again gives the same fields.
     */
    fun prepareForAPI(): Customer = Customer().also {
        it.id = id
        it.version = version
        it.displayName = displayName
        it.phone = phone
        it.mobile = mobile
        it.fax = fax
        it.email = email
        it.other = other
        it.url = url
        it.notes = notes
        it.paymentTermId = paymentTermId
        it.representativeId = representativeId
        it.parentCustomerId = parentCustomerId
        it.addressBillTo = addressBillTo
        it.addressShipTo = addressShipTo
        it.useBillToAsShipTo = useBillToAsShipTo
    }
}
