/*
 * Lists items with the same tag-based binding as the picker, but inflates whatever row layout ID
 * the owner passes. It calls onRowClicked only when the tapped view holds an Item tag. Every
 * change notifies the RecyclerView at once, so clear, add and both remove methods must run on the
 * UI thread.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Item

class ItemSelectAdapter(
    private val activity: BxActivity,
    private val lineLayoutID: Int,
    private var onRowClicked: (Item) -> Unit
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
        // The given layout must hold every view ItemAdapterViewHolder looks up.
        val view = LayoutInflater.from(parent.context).inflate(lineLayoutID, parent, false)
        view.setOnClickListener{
            // A view tapped before its first bind has no tag, so the tap is ignored.
            val tag = view.tag as Item?
            if (tag != null) {
                onRowClicked(tag)
            }
        }
        return ItemAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemAdapterViewHolder, position: Int)
    {
        val item = items[position]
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

    /**
     * Matches by id, never by reference. An item with a null id matches nothing, and only the
     * first match is removed.
     */
    fun remove(item: Item){
        items.forEachIndexed { i: Int, it: Item ->
            if(it.id != null && item.id != null && it.id == item.id)
            {
                items.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }
}
