/*
 * ArrayAdapter whose rows are filled by a UIBinder. When no row is recycled, getView inflates one.
 * The binder then builds an empty row's contents once and only refreshes them when the row is
 * reused.
 */
package com.dalmetro.boxstormmobile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout

/**
 * Resource 0 is passed because getView inflates its own layout; listItemList is the list the
 * ArrayAdapter holds, so indexing it matches getItem.
 */
class SimpleListAdapter<T>(context: Context, private val listItemList: ArrayList<T>, private val uiBinder: UIBinder<T>) :
    ArrayAdapter<T>(context, 0, listItemList) {

    private val mContext: Context = context

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var mutableConvertView = convertView

        if (mutableConvertView == null) {
            mutableConvertView = LayoutInflater.from(mContext).inflate(R.layout.list_location, parent, false)
        }

        val currentListItem: T = listItemList[position]
        val layout = mutableConvertView!!.findViewById<LinearLayout>(R.id.simple_list_item_layout)

        // A row that already has children was recycled, so the binder updates it instead of adding
        // views again.
        if (layout.childCount > 0) {
            uiBinder.update(layout, currentListItem)
        } else {
            uiBinder.bind(layout, currentListItem)
        }

        return mutableConvertView // Return the completed view to render on screen
    }
}
