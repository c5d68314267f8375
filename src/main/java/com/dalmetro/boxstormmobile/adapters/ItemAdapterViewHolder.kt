/*
 * Holds the views of one item row and fills them from an Item in populate. The views are looked up
 * once, when the holder is created. Both item adapters use this holder, so any layout they inflate
 * must contain all six view IDs, or the lookups here fail.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.util.Util

class ItemAdapterViewHolder(view: View): RecyclerView.ViewHolder(view)
{
    private val itemImage: ImageView = view.findViewById(R.id.list_item_image)
    private val itemName: TextView = view.findViewById(R.id.list_item_name)
    private val itemDescription: TextView = view.findViewById(R.id.list_item_description)
    private val itemQuantity: TextView = view.findViewById(R.id.list_item_quantity)
    private val itemUOM: TextView = view.findViewById(R.id.list_item_uom)
    private val selectIcon: AppCompatImageView = view.findViewById(R.id.list_item_icon)

    fun populate(item: Item){
        Util.setItemImage(itemImage, item.imageLinkList)
        itemName.text = item.name
        itemDescription.text = item.description
        itemQuantity.text = "${item.totalQty}"
        // With no default unit, the unit field gets null text.
        itemUOM.text = item.defaultUom?.abbreviation
        // The select icon is hidden on every populate, so a recycled row does not keep an icon
        // state set elsewhere.
        selectIcon.visibility = View.INVISIBLE
    }
}
