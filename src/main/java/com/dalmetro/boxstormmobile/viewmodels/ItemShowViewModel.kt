/*
 * Loads an item and its inventory events as chained LiveData keyed by an item ID. Setting itemID
 * pushes the value into _itemID, whose switchMap fetches the item; each item it emits then
 * triggers a fetch of that item's inventory events by its id. The switchMaps only run while their
 * results are observed.
 */
package com.dalmetro.boxstormmobile.viewmodels

import android.content.DialogInterface

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.dalmetro.boxstormmobile.api.DalmetroRepository
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent

class ItemShowViewModel : ViewModel() {
    private val _itemID = MutableLiveData<Int?>(null)
    var itemID: Int? = null
        set(value) {
            field = value
            // Setting the LiveData emits even when the value is unchanged, which refreshItem
            // depends on.
            _itemID.value = value
        }

    private val _item: LiveData<Item> = Transformations.switchMap(_itemID) { itemID: Int? ->
        DalmetroRepository.getItem(itemID)
    }
    val item: LiveData<Item> = _item

    private val _inventoryEvents: LiveData<Array<InventoryEvent>> = Transformations.switchMap(_item) {
        DalmetroRepository.getInventoryEvents(it.id)
    }
    val inventoryEvents: LiveData<Array<InventoryEvent>> = _inventoryEvents

    /**
     * Builds a dialog click listener that passes then to the repository delete; it does nothing if
     * itemID is null when clicked.
     */
    fun makeDeleteItemListener(then: () -> Unit) = DialogInterface.OnClickListener { _, _ ->
        itemID?.let { DalmetroRepository.deleteItem(itemID = it, then = then) }
    }

    // Re-setting the ID reloads the item and its inventory events
    fun refreshItem() {
        itemID = itemID
    }
}
