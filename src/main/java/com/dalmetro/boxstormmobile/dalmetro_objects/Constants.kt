/*
 * Holds a shared constant for a unit-of-measure name.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

object Constants {
    const val EACH_UOM_NAME = "Each"
}
