/*
 * Stores a postal address and formats it as multi-line text for display.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class Address : Serializable {
    var id: Int? = null
    var version: Int? = null
    var city: String? = null
    var country: String? = null
    var postalCode: String? = null
    var state: String? = null
    var street: String? = null
    var dateCreated: String? = null
    var dateLastModified: String? = null
    var deleted: Boolean? = null

    /**
     * Builds street, then city/state and postal code, then country, trimming the result. Example:
     * street S, city C, no state, postal code P, country N gives "S\nC P\nN". A comma appears only
     * when both city and state are non-blank.
     */
    override fun toString(): String {
        var str = ""
        if (!street.isNullOrBlank()) {
            str += "$street\n"
        }

        if (!city.isNullOrBlank() && !state.isNullOrBlank()) {
            str += "$city, $state "
        }
        else {
            str += "${city ?: ""}${state ?: ""} "
        }

        str += postalCode ?: ""
        if (!country.isNullOrBlank()) {
            str += "\n$country"
        }
        return str.trim()
    }
}
