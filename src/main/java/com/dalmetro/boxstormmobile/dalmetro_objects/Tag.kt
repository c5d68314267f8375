/*
 * A named tag on an item; the item search also matches tags.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class Tag(var name: String = "") : Serializable
