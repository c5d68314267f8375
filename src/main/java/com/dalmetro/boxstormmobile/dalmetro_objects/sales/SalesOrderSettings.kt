/*
 * Holds an email container and the nextSONumber string, both nullable.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.sales

import com.dalmetro.boxstormmobile.dalmetro_objects.EmailContainer

class SalesOrderSettings {
    var email: EmailContainer? = null
    var nextSONumber: String? = null
}
