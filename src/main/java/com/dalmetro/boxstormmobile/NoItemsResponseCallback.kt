/*
 * Reloads the item list after a response, whose body is ignored: it clears the search box and asks
 * the fragment for the first page with an empty search and its currently selected sort.
 */
package com.dalmetro.boxstormmobile

import android.widget.Button
import android.widget.EditText
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.ItemSortType
import com.dalmetro.boxstormmobile.constants.RESULT_PAGE_SIZE
import com.google.gson.JsonObject

class NoItemsResponseCallback(private val activity: BxActivity, private val fragment: ItemFragment) : (JsonObject) -> Unit {

    override fun invoke(response: JsonObject) {
        activity.findViewById<EditText>(R.id.item_search)?.text?.clear()
        fragment.apply {
            val sortFilter = ItemSortType.apiString(itemSortFilter.selectedItem as String)
            // Items are cleared before noItemsCheck, so the old list is dropped either way; only
            // when the check returns false is the new page shown and no_items_button enabled.
            getItemsBySearch("", 1, RESULT_PAGE_SIZE, sortFilter) { itemList ->
                endLoading()
                items.clear()
                if (!noItemsCheck("", itemList)) {
                    populateList(itemList)
                    this@NoItemsResponseCallback.activity.findViewById<Button>(R.id.no_items_button).isEnabled = true
                }
            }
            swipeContainer?.refreshDrawableState()
        }
    }

}
