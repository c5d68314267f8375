/*
 * Binds a list of Location objects to list_location rows, inflating a new row only when no
 * recycled convertView is offered. getView fills in no fields on the row.
 */
package com.dalmetro.boxstormmobile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location

/**
 * The resource id 0 goes unused, because getView supplies every row itself.
 */
class LocationAdapter(context: Context, locations: ArrayList<Location>) : ArrayAdapter<Location>(context, 0, locations) {
    private val mContext: Context = context
    private val locationList: ArrayList<Location> = locations

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var listItem: View? = convertView

        if(listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.list_location,parent,false)

        return listItem!!
    }
}
