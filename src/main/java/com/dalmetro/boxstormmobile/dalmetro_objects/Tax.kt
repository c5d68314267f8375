/*
 * Plain serializable tax record holding a float rate, a display name, an agency id, a version and
 * audit dates, all mutable.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable
import java.util.Date

class Tax : Serializable {
    var id: Int? = null
    var deleted: Boolean = false
    var rate = 0f
    var version = -1
    var dateLastModified: Date = Date()
    var dateCreated: Date = Date()
    var displayName: String = ""
    var agencyId = -1
}
