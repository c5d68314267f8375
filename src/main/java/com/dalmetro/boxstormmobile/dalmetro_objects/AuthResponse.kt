/*
 * Holds the result of a login: EULA and executor flags, the user, and the API token.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

class AuthResponse {
    var eulaAccepted = false
    var executor = false
    var user: User = User()
    var apitoken: String = ""
}
