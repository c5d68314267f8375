package com.dalmetro.boxstormmobile.dalmetro_objects

/**
 * A default email text; the message is HTML.
 */
class Email {
    var subject: String? = null
    var message: String? = null
}
