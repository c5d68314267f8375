/*
 * Shows items in a list and passes the tapped row's Item to the owner's callback. Each bound row
 * keeps its Item in the view tag, and the click listener, set once when the view is made, reads it
 * with a safe cast, so an untagged view reports null. Changes to the list notify the RecyclerView
 * at once, so clear, add and remove must run on the UI thread.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Item

class ItemPickerAdapter(
        private val onItemClicked: (Item?) -> Unit
) : RecyclerView.Adapter<ItemAdapterViewHolder>()
{
    private var isLoading: Boolean = false
    private val items = ArrayList<Item>()
    fun isLoading(): Boolean { return isLoading }

    override fun getItemCount(): Int
    {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdapterViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        view.setOnClickListener{ onItemClicked(view.tag as? Item) }
        return ItemAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemAdapterViewHolder, position: Int)
    {
        val item = this.items[position]
        holder.populate(item)
        holder.itemView.tag = item
    }

    fun clear()
    {
        items.clear()
        notifyDataSetChanged()
    }

    fun add(item: Item)
    {
        items.add(item)
        notifyItemInserted(items.size-1)
    }

    /**
     * Removes only the first item whose id equals the given id. Returning right after removeAt
     * stops the loop from going on over the changed list. When nothing matches, the list is left
     * as it is.
     */
    fun remove(id: Int)
    {
        items.forEachIndexed { i: Int, it: Item ->
            if(it.id?.equals(id) == true)
            {
                items.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }
}
