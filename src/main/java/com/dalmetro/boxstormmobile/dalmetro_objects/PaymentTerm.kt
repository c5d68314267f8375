/*
 * A payment term that vendors and customers point to by id.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class PaymentTerm : Serializable {
    var id: Int? = null
    var displayName: String? = null
}
