/*
 * Binds one kit component line into a row view, showing its name, description, pricing line,
 * quantity in the line's unit and stored total. Stock on hand arrives separately through
 * setOnHandQty, which uses the default unit saved by the latest populate, so that call must follow
 * populate for the same item. All views and the context are nullable, and when one is missing that
 * text is simply not set.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.util.Util

class KitItemViewHolder(view: View, val context: Context?) : RecyclerView.ViewHolder(view) {
    private val name:TextView? = view.findViewById(R.id.list_kit_item_name)
    private val description: TextView? = view.findViewById(R.id.list_kit_item_description)
    private val pricing: TextView? = view.findViewById(R.id.list_kit_item_pricing)
    private val quantity: TextView? = view.findViewById(R.id.list_kit_item_quantity)
    private val onHand: TextView? = view.findViewById(R.id.list_kit_item_on_hand)
    private val total: TextView? = view.findViewById(R.id.list_kit_item_total)
    /**
     * This is the item's default unit, not the line's unit, because on-hand stock is shown in the
     * default unit.
     */
    private var defaultUomAbbreviation = ""

    fun populate(
        kitItem: KitItem,
        lineQty: Quantity
    ) {
        defaultUomAbbreviation = kitItem.item?.defaultUom?.abbreviation ?: ""
        name?.text = kitItem.item?.name
        description?.text = kitItem.item?.description
        pricing?.text = makePricingLine(kitItem)
        quantity?.text = "${kitItem.quantity?.toString(2)} ${kitItem.uom?.abbreviation}"
        total?.text = Util.toMoneyString(kitItem.total)
        // Empty until this row's own stock lookup answers, so a reused row shows no other item's.
        onHand?.text = null
    }

    fun setOnHandQty(qty: Quantity) {
        val qtyString = "${qty.toString(2)} $defaultUomAbbreviation"
        onHand?.text = context?.getString(R.string.on_hand_label, qtyString)
    }

    /**
     * Returns null when there is no context. Otherwise it fills kit_item_pricing with the price in
     * the line's unit, that unit's abbreviation and the discount percent.
     */
    private fun makePricingLine(kitItem: KitItem): String? {
        return context?.getString(R.string.kit_item_pricing,
            kitItem.item?.getPriceInUOM(kitItem.uomId).toString(),
            kitItem.uom?.abbreviation,
            Util.toPercentString(kitItem.discount))
    }
}
