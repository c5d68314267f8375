/*
 * Shows an item's default locations as rows, each with a parent location name, a child location
 * name and a popup menu to edit or delete the row. An edit choice hands the row's position and
 * location to the owning fragment. A delete choice first tells the hosting activity, then drops
 * the row from this adapter's own list. The adapter's list starts empty and changes only through
 * add, update and the delete choice.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.ItemEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.fragments.ItemEditLocationFragment

class DefaultLocationEditAdapter(
    private val context: Context?,
    private val fragment: ItemEditLocationFragment
) : RecyclerView.Adapter<DefaultLocationEditAdapter.ViewHolder>() {
    private val defaultLocations: ArrayList<ItemLocation> = ArrayList()

    override fun getItemCount(): Int {
        return defaultLocations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_default_location_edit, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val defaultLocation: ItemLocation = defaultLocations[position]
        holder.populate(defaultLocation)

        // The listener captures the position at bind time. The notifyDataSetChanged in removeAt
        // rebinds every row, so the positions each row captured are refreshed after a delete.
        holder.menu.setOnClickListener {
            val menu: PopupMenu = PopupMenu(context, holder.menu)
            val inflater: MenuInflater = menu.menuInflater
            inflater.inflate(R.menu.simple_edit, menu.menu)
            menu.setOnMenuItemClickListener(getHandler(position, defaultLocation))
            menu.show()
        }

        holder.itemView.tag = defaultLocation
    }

    /**
     * Only the new last index is notified: with 3 rows, the new row is inserted at index 3.
     */
    fun add(defaultLocation: ItemLocation) {
        defaultLocations.add(defaultLocation)
        notifyItemInserted(defaultLocations.size - 1)
    }

    /**
     * Replaces the row in place. The position must already exist, or the list assignment throws
     * IndexOutOfBoundsException.
     */
    fun update(position: Int, itemLocation: ItemLocation) {
        defaultLocations[position] = itemLocation
        notifyItemChanged(position)
    }

    /**
     * The activity's list is changed first, using the same index, so both lists must keep the same
     * order. If the context is not an ItemEditActivity, the cast throws ClassCastException before
     * anything is removed here.
     */
    private fun removeAt(position: Int) {
        (context as ItemEditActivity).removeDefaultLocationAt(position)

        defaultLocations.removeAt(position)
        notifyDataSetChanged()
    }

    private fun getHandler(
        position: Int,
        defaultLocation: ItemLocation
    ): PopupMenu.OnMenuItemClickListener {
        // Returns true for every menu item, so the click counts as handled even when the id is
        // neither edit nor delete.
        return PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
            when (item?.itemId) {
                R.id.action_edit -> {
                    fragment.editDefaultLocation(position, defaultLocation)
                }
                R.id.action_delete -> {
                    removeAt(position)
                }
            }

            true
        }
    }

    /**
     * The views are looked up once per holder. menu is public so that onBindViewHolder can anchor
     * the popup to it.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val menu: ImageButton = view.findViewById(R.id.list_default_location_edit_menu)
        private val rootLocation = view.findViewById<TextView>(R.id.list_default_location_edit_root)
        private val childLocation =
            view.findViewById<TextView>(R.id.list_default_location_edit_child)

        fun populate(defaultLocation: ItemLocation) {
            // The parent location's name goes into the root view and the default location's name
            // into the child view.
            rootLocation.text = defaultLocation.parentLocation.displayName
            childLocation.text = defaultLocation.defaultLocation.displayName
        }
    }
}
