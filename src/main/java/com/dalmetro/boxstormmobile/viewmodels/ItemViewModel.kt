/*
 * Holds the item being created or edited, its type, and whether it is new.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.ViewModel

import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.constants.ItemType

class ItemViewModel : ViewModel() {
    var isNewItem: Boolean = false
    var itemType: ItemType? = null
    /**
     * Starts as a fresh Item, so it stays non-null until a caller assigns null.
     */
    var item: Item? = Item()
}
