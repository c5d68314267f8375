/*
 * Serializable user record with mutable profile fields and flags. The default location id is not
 * stored on its own but read from the linked Location, and the full name is rebuilt on each read.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location

import java.io.Serializable
import java.util.Date

class User: Serializable {
    var id = -1
    var version = -1
    var dateLastModified: Date = Date()
    var dateCreated: Date = Date()
    var email: String = ""
    var nameFirst: String = ""
    var nameLast: String = ""
    var initials: String = ""
    var defaultLocation: Location? = null
    /**
     * The getter ignores the backing field, so reads always give defaultLocation's id, or null
     * when no location is linked.
     */
    var defaultLocationId: Int? = null
        get() = defaultLocation?.id
        private set
    var registered: Boolean = false
    var deleted: Boolean = false
    var admin: Boolean = false
    var defaultContact: Boolean = false
    var timezone: TimeZone? = null

    /**
     * Joins the names with one space, so two empty names give a single space.
     */
    val fullName: String get() {
        return "$nameFirst $nameLast"
    }
}
