/*
 * Signals a failed operation because no internet connection is available.
 */
package com.dalmetro.boxstormmobile.exceptions

import java.io.IOException

class NoInternetException : IOException("Dalmetro requires an internet connection to work")
