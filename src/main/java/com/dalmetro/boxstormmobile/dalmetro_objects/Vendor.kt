/*
 * A vendor as sent to and from the API and passed between screens as an intent extra.
 * VendorEditActivity keeps paymentTermId in step with paymentTerm. address starts as an empty
 * Address, so its fields can be set directly.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class Vendor : Serializable {
    var id: Int? = null
    var version: Int? = null
    var displayName: String? = null
    var acctNum: String? = null
    var taxIdentifier: String? = null
    var onlyShowVendorItemsOnPo: Boolean? = null
    var phone: String? = null
    var mobile: String? = null
    var fax: String? = null
    var email: String? = null
    var other: String? = null
    var url: String? = null
    var notes: String? = null
    var paymentTerm: PaymentTerm? = null
    var paymentTermId: Int? = null
    var address: Address = Address()
}
