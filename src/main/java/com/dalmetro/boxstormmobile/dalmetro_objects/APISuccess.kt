/*
 * Holds an optional success flag that starts as null.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class APISuccess: Serializable {
    val success: Boolean? = null
}
