/*
 * Shows a kit's component lines for editing in a RecyclerView and sends each row's edit and delete
 * choices outward. The adapter owns its own list of KitItem rows. Callers fill it through add,
 * update, remove and clear, and each of these sends the matching RecyclerView notification. Each
 * bound row gets a popup menu whose handler sends edits to the hosting ItemEditKitFragment and
 * deletes to both the ItemEditActivity and the local list. The two lists must therefore stay in
 * the same order for a position to mean the same line in each.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.ItemEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.fragments.ItemEditKitFragment
import com.dalmetro.boxstormmobile.util.Util

import java.math.BigDecimal

class KitItemEditAdapter(
    private val context: Context?,
    private val fragment: ItemEditKitFragment
) : RecyclerView.Adapter<KitItemEditAdapter.ViewHolder>() {

    /**
     * Row order here is display order, and positions given to update and passed to the activity
     * index into this list.
     */
    private val kitItems: ArrayList<KitItem> = ArrayList()
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val itemImage = view.findViewById<ImageView>(R.id.list_kit_item_image)
        private val itemName = view.findViewById<TextView>(R.id.list_kit_item_name)
        private val itemPrice = view.findViewById<TextView>(R.id.list_kit_item_price)
        private val itemDiscount = view.findViewById<TextView>(R.id.list_kit_item_discount)
        private val itemQty = view.findViewById<TextView>(R.id.list_kit_item_quantity)
        private val itemSubtotal = view.findViewById<TextView>(R.id.list_kit_item_subtotal)
        private val itemTotal = view.findViewById<TextView>(R.id.list_kit_item_total)
        val menu: ImageButton = view.findViewById(R.id.list_kit_item_menu)
        // The subtotal is computed here as the unit price in the line's unit times the quantity,
        // while the total line shows kitItem.total as stored. For example, a price of 2.50 and a
        // quantity of 4 give a subtotal of 10.00, and with no quantity the subtotal equals the
        // unit price. If the item is null, the price and subtotal are both null.
        fun populate(kitItem: KitItem) {
            val uom = kitItem.uom?.abbreviation
            val price: BigDecimal? = kitItem.item?.run {
                this.getPriceInUOM(kitItem.uomId).bigDecimal
            }
            val total = price?.multiply(kitItem.quantity?.value ?: BigDecimal.ONE)
            Util.setItemImage(itemImage, kitItem.item?.imageLinkList)
            itemName.text = kitItem.item?.name
            itemPrice.text = "${Util.toMoneyString(price)}/${uom}"
            itemDiscount.text = "${Util.toPercentString(kitItem.discount)} discount"
            itemQty.text = "${kitItem.quantity} $uom"
            itemSubtotal.text = Util.toMoneyString(total)
            itemTotal.text = Util.toMoneyString(kitItem.total)
        }
    }

    override fun getItemCount(): Int = kitItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_kit_item_edit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = kitItems[position]
        holder.populate(item)
        // Each bind sets a new listener that replaces the one left by the row's previous item, and
        // that listener captures this item.
        holder.menu.setOnClickListener{
            val menu = PopupMenu(context, holder.menu)
            menu.menuInflater.inflate(R.menu.simple_edit, menu.menu)
            // The row's position is read at the tap, since removals above it move the row.
            menu.setOnMenuItemClickListener(getHandler(holder.adapterPosition, item))
            menu.show()
        }
        // The tag lets other code read the KitItem back from the row view.
        holder.itemView.tag = item
    }

    fun clear() {
        kitItems.clear()
        notifyDataSetChanged()
    }

    fun add(kitItem: KitItem) {
        kitItems.add(kitItem)
        notifyItemInserted(kitItems.size - 1)
    }

    fun update(position: Int, kitItem: KitItem) {
        kitItems[position] = kitItem
        notifyItemChanged(position)
    }

    /**
     * Matching is by id only, so a null id on either side never matches. The return ends the loop
     * right after the first removal, before iteration can go on over the changed list.
     */
    fun remove(kitItem: KitItem) {
        kitItems.forEachIndexed { i, item ->
            kitItem.id?.let { id ->
                item.id?.let { itemId ->
                    if (id == itemId) {
                        kitItems.removeAt(i)
                        notifyItemRemoved(i)
                        return
                    }
                }
            }
        }
    }

    /**
     * The activity is told first, using the same position, and then the local row goes. The cast
     * requires the adapter's context to be an ItemEditActivity.
     */
    private fun removeAt(position: Int) {
        (context as ItemEditActivity).removeKitItemAt(position)
        kitItems.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Every menu choice is reported as handled, including choices other than edit and delete.
     */
    private fun getHandler(position: Int, item: KitItem): PopupMenu.OnMenuItemClickListener {
        return PopupMenu.OnMenuItemClickListener { menuItem ->
            when(menuItem?.itemId) {
                R.id.action_edit -> {
                    fragment.editLineItem(position, item)
                    true
                }
                R.id.action_delete -> {
                    removeAt(position)
                    true
                }
                else -> true
            }
        }
    }
}
