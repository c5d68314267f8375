/*
 * Shows statistics as a list of header, group-total and plain rows, each with a description and a
 * quantity. Only plain rows take a click handler, and each Stat carries its own.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.Stat
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.StatRowType

class StatAdapter(context: Context, stats: MutableList<Stat>): ArrayAdapter<Stat>(context, 0, stats) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A missing item falls back to a default Stat, so the row still draws.
        val stat = getItem(position) ?: Stat()
        var associatedView: View

        // A fresh view is inflated on every call and convertView is never reused, so a row never
        // keeps the layout of another row type.
        when (stat.rowType) {
            StatRowType.HEADER -> associatedView = LayoutInflater.from(context).inflate(R.layout.list_stat_header, parent, false)
            StatRowType.GROUP_TOTAL -> associatedView = LayoutInflater.from(context).inflate(R.layout.list_stat_total, parent, false)
            else -> associatedView = LayoutInflater.from(context).inflate(R.layout.list_stat, parent, false)
        }

        val statDescText = associatedView.findViewById<TextView>(R.id.statDescription)
        val statQtyText = associatedView.findViewById<TextView>(R.id.statQuantity)

        // The safe calls let a layout leave out either text view.
        statDescText?.text = stat.statDescription
        statQtyText?.text = stat.statQuantity.toString()

        if(stat.rowType == StatRowType.ROW){
            associatedView.setOnClickListener(stat.handler)
        }

        return associatedView
    }
}
