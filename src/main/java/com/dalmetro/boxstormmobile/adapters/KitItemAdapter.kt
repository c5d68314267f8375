/*
 * Lists the items of a kit and, for rows with a pick location, asks the API for on-hand stock at
 * that location. Kit items and their pick location IDs are kept in two lists that add and clear
 * change together, so one position indexes both. populate receives the line quantity given at
 * construction. The location figure comes back through the activity's execute callback and
 * replaces the on-hand value once it is known.
 */
package com.dalmetro.boxstormmobile.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity

class KitItemAdapter(private val activity: BxActivity?, private val lineQty: Quantity): RecyclerView.Adapter<KitItemViewHolder>()
{
    /**
     * Parallel to kitItems: entry i is the pick location of kit item i, or null when it has none.
     */
    private val pickLocationIDs = ArrayList<Int?>()
    private val kitItems = ArrayList<KitItem>()

    override fun getItemCount(): Int
    {
        return kitItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KitItemViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_kit_item, parent, false)
        return KitItemViewHolder(view, activity?.applicationContext)
    }

    override fun onBindViewHolder(holder: KitItemViewHolder, position: Int)
    {
        val kitItem = kitItems[position]
        holder.populate(kitItem, lineQty)

        val locationID = pickLocationIDs[position]
        // Rows without a pick location make no request, so their on-hand value stays as populate
        // left it.
        locationID?.let{
            // An item with no id is sent as -1.
            activity?.execute(activity.api.getInventoryEvents(kitItem.itemId ?: -1, true, 1e-05, locationID)){ transformer ->
                // A holder rebound to another row since the request keeps that row's figure.
                if (holder.itemView.tag !== kitItem) return@execute
                // Only the first returned event is used. An empty or missing list shows zero.
                val locationQty = transformer.list?.firstOrNull()?.totalLocationQty
                if(locationQty != null){
                    holder.setOnHandQty(locationQty)
                } else
                {
                    holder.setOnHandQty(Quantity.ZERO)
                }
            }
        }

        // The tag is set on every bind because the reply check above compares against it.
        holder.itemView.tag = kitItem
    }

    fun add(item: KitItem, pickLocationID: Int?)
    {
        kitItems.add(item)
        pickLocationIDs.add(pickLocationID)
        // Both lists have grown by one, so the new row's index is the last index of kitItems.
        notifyItemInserted(kitItems.size-1)
    }

    fun clear(){
        kitItems.clear()
        pickLocationIDs.clear()
        notifyDataSetChanged()
    }
}
