/*
 * Links an item to a parent location and a default location. Each object property and its id or
 * name property are kept in step through setters in both directions. Assigning an id writes into
 * the object currently held, so any other holder of that Item or Location sees the change.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.dalmetro_objects.Item

import java.io.Serializable

class ItemLocation : Serializable {
    var item: Item = Item()
        set(value) {
            field = value
            itemId = value.id
            itemName = value.name
        }
    var id: Int? = null
    var parentLocation: Location = Location()
        set(value) {
            field = value
            // The assigned Location must have a non-null id, because !! throws otherwise. The same
            // holds for defaultLocation.
            parentLocationId = value.id!!
        }
    var defaultLocation: Location = Location()
        set(value) {
            field = value
            defaultLocationId = value.id!!
        }

    var itemId: Int? = -1
        set(value) {
            field = value
            item.id = value
        }

    var itemName: String? = ""
        set(value) {
            field = value
            item.name = value
        }

    var parentLocationId: Int = -1
        set(value) {
            field = value
            parentLocation.id = value
        }

    var defaultLocationId: Int = -1
        set(value) {
            field = value
            defaultLocation.id = value
        }

    var version: Int? = null
    var deleted = false
}
