package com.dalmetro.boxstormmobile.exceptions

/**
 * Thrown when an order is saved without something it needs; the message is shown to the user.
 */
class MissingInformationException(override val message: String) : Exception(message)
