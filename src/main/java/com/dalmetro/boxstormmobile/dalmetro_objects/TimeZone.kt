/*
 * A time zone carried only by its display name.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class TimeZone : Serializable {
    var displayName: String? = null
}
