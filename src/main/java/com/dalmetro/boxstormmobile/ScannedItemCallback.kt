/*
 * Handles a scanned item by clearing the activity's search box and then passing the item to the
 * fragment as if it had been clicked.
 */
package com.dalmetro.boxstormmobile

import android.widget.EditText
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Item

class ScannedItemCallback(private val activity: BxActivity, private val fragment: ItemFragment) : (Item) -> Unit {

    override fun invoke(scannedItem: Item) {
        activity.findViewById<EditText>(R.id.item_search).text.clear()
        fragment.itemClicked(scannedItem)
    }

}
