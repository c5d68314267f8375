/*
 * Serializable global user record linked to an optional CompanyTenant, with login and deletion
 * flags and a full name built from the first and last name.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant

import java.io.Serializable
import java.util.Date

class UserGlobal: Serializable {
    var id = -1
    var version = -1
    var dateLastModified: Date = Date()
    var dateCreated: Date = Date()
    var email: String = ""
    var nameFirst: String = ""
    var nameLast: String = ""
    var initials: String = ""
    var deleted: Boolean = false
    var loggedIn: Boolean = false
    var company: CompanyTenant? = null
    
    val fullName: String get() {
        return "$nameFirst $nameLast"
    }
    /**
     * toString on a nullable String returns the text "null" when there is no company or no name,
     * and never a Kotlin null.
     */
    fun companyName(): String {
        return company?.name.toString()
    }
}
