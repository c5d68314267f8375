/*
 * Parses two hex colors once into color ints for reuse.
 */
package com.dalmetro.boxstormmobile.constants

import android.graphics.Color

object BxColor {
    val lightMint = Color.parseColor("#C1D7AE")
    val lightPink = Color.parseColor("#FFC1C1")
}
