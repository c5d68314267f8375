/*
 * Holds one image URL with default, save and delete flags; id is skipped by Java serialization.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

class ImageLink : Serializable {
    @Transient
     var id: Long = -1

    var url: String? = null

    var defaultFlag: Boolean = false

    var saveImage: Boolean = true

    var deleteImage: Boolean = false
}
