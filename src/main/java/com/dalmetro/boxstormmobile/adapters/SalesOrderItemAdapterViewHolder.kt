/*
 * Fills one sales order row from a line item, looking up the row's views once and then setting
 * text, icons and visibility on each populate call. populate first makes every field visible, then
 * setType and setStatus hide fields and set the icon and corner tint for the item's type and
 * fulfilment state. Small private builders format the location, pricing, quantity and fulfilled
 * text. The adapter sets showEditMenu, menuHandler and clickHandler before populate. The menu
 * button reads menuHandler when tapped, and kit rows read clickHandler during populate.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.util.DrawableHelper
import com.dalmetro.boxstormmobile.util.Util

/**
 * Provide a reference to the type of views you're using.
 */
class SalesOrderItemAdapterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * Holds the last type passed to setType, which writes it again on each call.
     */
    private var type: SalesOrderLineItemType? = null
    private val container: RelativeLayout
    private val corner: ImageView
    private val icon: ImageView
    private val image: ImageView
    private val nameLine: RelativeLayout
    private val name: TextView
    private val description: TextView
    private val location: TextView
    private val pricing: TextView
    private val quantity: TextView
    private val quantityFulfilled: TextView
    private val total: TextView
    private val menuButton: ImageButton

    var showEditMenu: Boolean = false
    /**
     * Read only when a popup menu item is picked, so it must be set before the menu button can be
     * tapped.
     */
    lateinit var menuHandler : PopupMenu.OnMenuItemClickListener
    /**
     * Read during populate, but only for kit items.
     */
    lateinit var clickHandler: View.OnClickListener

    init {
        // Look up the views of the line item row
        container = v.findViewById(R.id.order_line_item_container)
        corner = v.findViewById(R.id.order_line_item_corner)
        icon = v.findViewById(R.id.order_line_item_icon)
        image = v.findViewById(R.id.order_line_item_image)
        nameLine = v.findViewById(R.id.order_line_item_name_line)
        name = v.findViewById(R.id.order_line_item_name)
        description = v.findViewById(R.id.order_line_item_description)
        location = v.findViewById(R.id.order_line_item_location)
        pricing = v.findViewById(R.id.order_line_item_pricing)
        quantity = v.findViewById(R.id.order_line_item_quantity)
        quantityFulfilled = v.findViewById(R.id.order_line_item_quantity_fulfilled)
        total = v.findViewById(R.id.order_line_item_total)
        menuButton = v.findViewById(R.id.order_line_item_more_menu)
    }

    /**
     * Fills the row in a fixed order: the visibility reset comes first because setType and
     * setStatus only ever hide views. A line item with a null type makes setType throw
     * IllegalArgumentException.
     */
    fun populate(context: Context, lineItem: SalesOrderLineItem) {
        // Show UI elements
        image.visibility = View.VISIBLE
        name.visibility = View.VISIBLE
        location.visibility = View.VISIBLE
        pricing.visibility = View.VISIBLE
        quantity.visibility = View.VISIBLE
        quantityFulfilled.visibility = View.VISIBLE
        total.visibility = View.VISIBLE
        description.visibility = View.VISIBLE

        type = lineItem.salesOrderItemType
        setType(type)
        setStatus(lineItem.salesOrderItemStatus)

        val item = lineItem.item

        // When the line has no item, a null link list is passed to the image helper.
        Util.setItemImage(image, item?.imageLinkList)
        // Misc sale, misc credit and flat-rate tax lines use the line description as their name.
        // All other types use the item's name, or an empty string when there is no item.
        if (lineItem.salesOrderItemType == SalesOrderLineItemType.MISC_SALE
            || lineItem.salesOrderItemType == SalesOrderLineItemType.MISC_CREDIT
            || lineItem.salesOrderItemType == SalesOrderLineItemType.FLAT_RATE_TAX) {
            name.text = lineItem.description
        } else {
            name.text = item?.name ?: ""
        }

        // Note lines indent their description with two tabs, because for notes the description is
        // the only text that setType leaves visible.
        if (lineItem.salesOrderItemType == SalesOrderLineItemType.NOTE) description.text =
            "\t\t" + lineItem.description
        else description.text = lineItem.description

        location.text = makeLocationLine(lineItem)

        // A null discount is set to 0 on the line item itself, so makePricingLine never formats a
        // null discount.
        lineItem.discount ?: let { lineItem.discount = 0f }
        pricing.text = makePricingLine(lineItem)
        quantity.text = makeQtyLine(lineItem)
        quantityFulfilled.text = makeQtyFulfilledLine(lineItem)
        total.text = Util.toMoneyString(lineItem.total)

        // With the edit menu on, each tap builds a new popup from the simple_edit menu and sends
        // its clicks to menuHandler. With it off, the button is hidden and nothing here shows it
        // again.
        if (showEditMenu) {
            menuButton.setOnClickListener { // Show popup menu
                Log.d("SOItemAdapterHolder", "Opening menu...")
                val popup = PopupMenu(itemView.context, menuButton)
                popup.menuInflater.inflate(R.menu.simple_edit, popup.menu)
                popup.setOnMenuItemClickListener(menuHandler)
                popup.show()
            }
        } else {
            menuButton.visibility = View.GONE
        }

        // Kit items get a 16 dp info icon placed just after the name, vertically centered with a 4
        // dp start margin, and the whole container then forwards clicks to clickHandler. Each
        // populate call on a kit item adds one more icon view to the name line.
        if (item != null && item.isKit) {
            val size: Int = Util.dipsToPixels(16, context)
            val params = RelativeLayout.LayoutParams(size, size)
            params.addRule(RelativeLayout.END_OF, R.id.order_line_item_name)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.marginStart = Util.dipsToPixels(4, context)

            val kitIcon = ImageView(context)
            val infoIcon =
                DrawableHelper.withContext(context)
                    .withColor(R.color.dalmetroPrimaryDarkColor).withDrawable(R.drawable.ic_information_outline)
                    .tint().get()
            kitIcon.setImageDrawable(infoIcon)

            nameLine.addView(kitIcon, params)
            container.setOnClickListener(clickHandler)
        }
    }

    private fun makeLocationLine(lineItem: SalesOrderLineItem): String {
        return lineItem.pickLocation?.displayName ?: ""
    }

    private fun makePricingLine(lineItem: SalesOrderLineItem): String {
        // Builds "<price>/<unit abbreviation> (<discount percent> discount)", with the money and
        // percent text coming from Util.
        return (Util.toMoneyString(lineItem.price) + "/" + lineItem.uom?.abbreviation
                + " (" + Util.toPercentString(lineItem.discount) + " discount)")
    }

    private fun makeQtyLine(lineItem: SalesOrderLineItem): String {
        // Gives the quantity and the unit abbreviation, separated by one space.
        return (lineItem.quantity.toString() + " " + lineItem.uom?.abbreviation)
    }

    private fun makeQtyFulfilledLine(lineItem: SalesOrderLineItem): String {
        // A null fulfilled quantity counts as 0. Text shows only for a partial fill: with 2 of 5
        // fulfilled it returns "2.0 fulfilled", and with 0 or 5 fulfilled it returns an empty
        // string.
        val qtyFulfilled = lineItem.quantityFulfilled ?: 0f

        if (qtyFulfilled > 0 && qtyFulfilled < lineItem.quantity!!) {
            return "${lineItem.quantityFulfilled} fulfilled"
        }

        return ""
    }

    /**
     * Picks the icon and hides the fields each type does not use. A NOTE keeps only its icon and
     * description, and a null or unlisted type throws IllegalArgumentException.
     */
    private fun setType(type: SalesOrderLineItemType?) {
        this.type = type

        when (type) {
            SalesOrderLineItemType.SALE -> {
                setMoneyIcon()
            }

            SalesOrderLineItemType.CREDIT_RETURN -> {
                setNoMoneyIcon()
            }

            SalesOrderLineItemType.MISC_SALE -> {
                setMoneyIcon()
                description.visibility = View.GONE
                location.visibility = View.GONE
            }

            // Sets the image directly and skips setIcon, so this type keeps the icon's current
            // layout margins.
            SalesOrderLineItemType.MISC_CREDIT -> {
                icon.setImageResource(R.drawable.ic_money_circle)
                description.visibility = View.GONE
                location.visibility = View.GONE
            }

            SalesOrderLineItemType.NOTE -> {
                setNoteIcon()
                image.visibility = View.GONE
                name.visibility = View.GONE
                location.visibility = View.GONE
                pricing.visibility = View.GONE
                quantity.visibility = View.GONE
                quantityFulfilled.visibility = View.GONE
                total.visibility = View.GONE
            }

            SalesOrderLineItemType.FLAT_RATE_TAX -> {
                setTaxIcon()
                description.visibility = View.GONE
                location.visibility = View.GONE
            }

            null -> {
                throw IllegalArgumentException("Null line item type")
            }

            else -> {
                throw IllegalArgumentException("Unknown line item type")
            }
        }
    }

    private fun setMoneyIcon() {
        setIcon(R.drawable.ic_money, 0, 3)
    }

    private fun setNoMoneyIcon() {
        setIcon(R.drawable.ic_no_money, 0, 2)
    }

    private fun setNoteIcon() {
        setIcon(R.drawable.ic_compose, 3, 2)
    }

    private fun setTaxIcon() {
        setIcon(R.drawable.ic_coins, 3, 2)
    }

    /**
     * Sets the icon image and its left and top margins, given in raw pixels. It copies the icon's
     * current layout params into margin params and sets them back as RelativeLayout params.
     */
    private fun setIcon(drawableId: Int, left: Int, top: Int) {
        icon.setImageResource(drawableId)
        val layoutParamsOrigin =
            ViewGroup.MarginLayoutParams(icon.getLayoutParams())
        layoutParamsOrigin.setMargins(left, top, 0, 0)
        icon.setLayoutParams(RelativeLayout.LayoutParams(layoutParamsOrigin))
    }

    /**
     * Tints the corner badge with the status color. Unfulfilled and fulfilled lines also hide the
     * fulfilled-quantity text, while partial lines keep it. A null or unlisted status leaves the
     * corner as it is.
     */
    private fun setStatus(status: SalesOrderItemStatus?) {
        when(status) {
            SalesOrderItemStatus.UNFULFILLED -> {
                val color = ContextCompat.getColor(itemView.context, R.color.sales_order_quote)
                corner.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                quantityFulfilled.visibility = View.GONE
            }

            SalesOrderItemStatus.PARTIAL -> {
                val color = ContextCompat.getColor(itemView.context, R.color.sales_order_partial)
                corner.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }

            SalesOrderItemStatus.FULFILLED -> {
                val color = ContextCompat.getColor(itemView.context, R.color.sales_order_fulfilled)
                corner.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                quantityFulfilled.visibility = View.GONE
            }
            else -> {
            }
        }
    }
}
