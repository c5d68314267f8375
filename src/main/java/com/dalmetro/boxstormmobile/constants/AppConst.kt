/*
 * Holds the application identifier as one compile-time string constant.
 */
package com.dalmetro.boxstormmobile.constants

object AppConst {
    const val API_APP_ID = "YOUR_API_APP_ID"
}
