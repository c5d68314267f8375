package com.dalmetro.boxstormmobile.dalmetro_objects

/**
 * A report the server can render, such as the sales-order invoice.
 */
class ReportInfo {
    var id: Int? = null
    var name: String? = null
}
