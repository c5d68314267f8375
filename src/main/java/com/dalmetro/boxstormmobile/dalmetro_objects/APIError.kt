/*
 * Holds an error returned by the API: a numeric code plus descriptive strings.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class APIError: Serializable {
    var errorCodeValue: Int? = null
    var errorObject = ""
    var errorCode = ""
    var errorMessage = ""
    var errorObjectValue = ""
}
