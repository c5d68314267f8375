/*
 * Holds a total reorder count that starts at -1, plus per-location counts that start as an empty
 * list. Each ReorderCount's name and count are fixed at construction.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.stats

import java.io.Serializable

class ReorderStats : Serializable {
    var totalReorderCount: Int = -1
    var reorderCounts: ArrayList<ReorderCount> = ArrayList()

    class ReorderCount(_locationName: String, _reorderCount: Int) {
        val locationName: String
        val reorderCount: Int

        init {
            locationName = _locationName
            reorderCount = _reorderCount
        }
    }
}
