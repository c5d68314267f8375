/*
 * Shows reorder rows in a list view, one per ReorderItem, with the name, on-hand amount, unit,
 * minimum, maximum and amounts on purchase and sales orders. getView builds each row from scratch
 * and formats every quantity through Util.toQuantityString with the same second argument, 2.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderItem
import com.dalmetro.boxstormmobile.util.Util

class ReorderItemAdapter(context: Context, reorderItems: Array<ReorderItem>) :
ArrayAdapter<ReorderItem>(context, 0, reorderItems) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A null entry falls back to an empty ReorderItem, so the row still inflates and shows
        // that object's defaults.
        val reorderItem = getItem(position) ?: ReorderItem()
        // Each call inflates a new row, so no text carries over from an earlier one.
        val view = LayoutInflater.from(context).inflate(R.layout.reorder_item, parent, false)
        val nameView = view.findViewById<TextView>(R.id.reorder_item_name)
        val onHand = view.findViewById<TextView>(R.id.reorder_item_on_hand)
        val uom = view.findViewById<TextView>(R.id.reorder_item_uom)
        val min = view.findViewById<TextView>(R.id.reorder_item_min)
        val max = view.findViewById<TextView>(R.id.reorder_item_max)
        val onPurchaseOrder = view.findViewById<TextView>(R.id.reorder_item_on_po)
        val onSalesOrder = view.findViewById<TextView>(R.id.reorder_item_on_so)

        nameView?.text = reorderItem.itemName
        onHand?.text = Util.toQuantityString(reorderItem.onHand, 2)
        uom?.text = reorderItem.uomName
        min?.text = Util.toQuantityString(reorderItem.min, 2)
        max?.text = Util.toQuantityString(reorderItem.max, 2)
        onPurchaseOrder?.text = Util.toQuantityString(reorderItem.onPO, 2)
        onSalesOrder?.text = Util.toQuantityString(reorderItem.onSO, 2)

        return view
    }
}
