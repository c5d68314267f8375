/*
 * Copies an Address into an update body. The id and version are required, since `!!` throws when
 * either is null. A null street, city or postal code becomes an empty string, while a null state
 * or country stays null.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

class AddressPUTBody(address: Address) {
    private var id: Int
    private var version: Int
    private var street: String
    private var city: String
    private var state: String?
    private var postalCode: String
    private var country: String?

    init {
        this.id = address.id!!
        this.version = address.version!!
        this.street = address.street ?: ""
        this.city = address.city ?: ""
        this.state = address.state
        this.postalCode = address.postalCode ?: ""
        this.country = address.country
    }
}
