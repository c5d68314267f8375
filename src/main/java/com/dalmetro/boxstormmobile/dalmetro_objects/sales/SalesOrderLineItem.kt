/*
 * Models one sales order line whose quantity, price, discount and total setters recompute one
 * another, and whose item and unit setters fill in description, price and unit. Setting quantity,
 * price or discount recomputes total, and setting total back-solves price. The price and total
 * setters return early when the new value equals the old one at two decimals, which ends the chain
 * once the values agree. prepareForAPI copies into a new line only the fields that the line's type
 * requires, and throws MissingInformationException when one of them is null.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.sales

import android.util.Log

import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.exceptions.MissingInformationException
import com.dalmetro.boxstormmobile.util.StringUtil

import java.io.Serializable
import java.util.Date

class SalesOrderLineItem: Serializable {
    var lineNumber: Int? = null
    val version: Int? = null
    var description: String? = null
    val checked: Boolean? = null
    /**
     * A null quantity is ignored and the old value is kept. Total is recomputed only once price
     * and discount exist: quantity 2, price 50 and a stored discount of 0.1 give 90.
     */
    var quantity: Float? = null
        set(value) {
            if (value == null)
                return

            field = value

            if (price == null || discount == null)
                return

            total = value.times(1 - (discount ?: 0f)) * (price ?: 0f)
        }
    var quantityFulfilled: Float? = null
    var price: Float? = null
        set(value) {
            // A price equal to the current one at two decimals is dropped, so 10.001 over 10.00
            // changes nothing and no log is written.
            if ("%.2f".format(value) == "%.2f".format(price))
                return

            Log.d("OrderLineItem", "Setting price from ${price} to $value")

            field = value

            // Setting price to null, or setting it before quantity and discount exist, leaves
            // total untouched.
            if (quantity == null || discount == null || value == null)
                return

            total = (quantity!!)*(1 - (discount ?: 0f)) * value
        }
    var discount: Float? = null
        set(value) {
            if (value == null)
                return

            // Stored as a fraction, so 10 becomes 0.1; a null discount is ignored.
            field = value / 100

            if (quantity == null || price == null)
                return

            total = quantity!!.times(1 - field!!) * (price ?: 0f)
        }
    var discountTotal: Float? = null
    var total: Float? = null
        set(value) {
            // A null total is stored as 0 and compared in that form.
            val normalizedValue = value ?: 0f

            if ("%.2f".format(normalizedValue) == "%.2f".format(total))
                return

            Log.d("OrderLineItem", "Setting total from ${total} to $normalizedValue")

            field = normalizedValue

            // Back-solves the unit price: total 90, quantity 2, discount 0.1 gives 50. With no
            // quantity, price becomes 0; with nothing to divide by (a quantity of 0 or a 100%
            // discount) it stays as it is.
            price = quantity?.let { it * (1 - (discount ?: 0f)) }?.let { divisor ->
                if (divisor == 0f) price else value?.div(divisor)
            } ?: 0f
        }
    var salesOrderItemType: SalesOrderLineItemType? = null
    var salesOrderId: Int? = null;
    var itemId: Int? = null
    var item: Item? = null
        set(value) {
            field = value
            itemId = value?.id
            // uom is assigned last, so its setter reprices when the unit changes; for the default
            // unit the ratio is 1.
            if (value != null) {
                description = value.description
                if (value.price != null) {
                    price = StringUtil.fromPriceString(value.price.toString())
                }
                uom = value.defaultUom
            }
        }
    var uomId: Int? = null
    var uom: Uom? = null
        set(value) {
            // Compares ids, so assigning an equal unit again does not reprice the line.
            val changed = value?.id != field?.id
            field = value
            uomId = value?.id?.toInt()

            if (item != null && changed) {
                // Divides the item's price by the unit ratio: an item price of 10 with a ratio of
                // 0.5 gives 20.
                price = item?.price?.multiply(Money(1 / getUOMRatio(value)))?.bigDecimal?.toFloat()
            }
        }

    fun getUOMRatio(): Float = getUOMRatio(this.uom)

    var pickLocationId: Int? = null
    var pickLocation: Location? = null
        set(value) {
            field = value
            pickLocationId = value?.id
        }
    var cost: Float? = null
    var orderKitItemList: ArrayList<SalesOrderLineItem>? = null
    val id: Int? = null
    var salesOrderItemStatus: SalesOrderItemStatus = SalesOrderItemStatus.NONE
    var dateCreated: Date? = null
    var dateLastModified: Date? = null
    var deleted: Boolean? = null
    val quantityToFulfill: Float?
        get() {
            // Null when quantity is null; an unset quantityFulfilled counts as zero.
            return this.quantity?.minus(this.quantityFulfilled ?: 0f)
        }

    /**
     * Goes through the quantity setter, so total follows; a null quantity stays null.
     */
    fun incrementQuantity() {
        quantity = quantity?.plus(1)
    }

    fun decrementQuantity() {
        quantity = quantity?.minus(1)
    }

    /**
     * Gives 1 when there is no item default unit, when the unit is the default, when no conversion
     * matches, or when factor or multiply is missing. Otherwise it gives multiply divided by
     * factor, so multiply 1 and factor 12 give 1/12.
     */
    private fun getUOMRatio(uom: Uom?): Float {
        if (item?.defaultUom == null)
            return 1f // No item or default UOM, no ratio

        if (uom?.id == item?.defaultUom?.id)
            return 1f

        return item!!.uomConversionList?.firstOrNull { it.toUOM?.id == uom?.id }?.let {
            val factor = it.factor?.toFloat()
            val multiplier = it.multiply?.toFloat()

            return factor?.let { f -> multiplier?.div(f) } ?: 1f
        } ?: 1f
    }

    /**
     * Each !! on a null throws NullPointerException, which is rethrown as
     * MissingInformationException carrying the line number from the top stack frame.
     */
    fun prepareForAPI(): SalesOrderLineItem {
        val out = SalesOrderLineItem()

        try {
            out.lineNumber = lineNumber!!
            out.salesOrderItemType = salesOrderItemType!!
            out.salesOrderItemStatus = salesOrderItemStatus
        } catch (e: NullPointerException) {
            throw MissingInformationException("Missing General Line Item Info: ${e.stackTrace.first().lineNumber}")
        }

        // Note lines carry only their description, with no sale figures.
        if (out.salesOrderItemType == SalesOrderLineItemType.NOTE) {
            try {
                out.description = description!!
            } catch (e: NullPointerException) {
                throw MissingInformationException("Missing Note Info: ${e.stackTrace.first().lineNumber}")
            }
        } else {
            try {
                // The setter takes a percent, and the stored discount is a fraction.
                out.discount = discount!! * 100
                out.price = price!!
                // Quantity is set after discount and price, so its setter computes the copy's
                // total once both are present.
                out.quantity = quantity!!
                out.uomId = uomId!!
            } catch (e: NullPointerException) {
                throw MissingInformationException("Missing Sale Info: ${e.stackTrace.first().lineNumber}")
            }

            // Misc and tax lines need a description instead of item data.
            if (out.salesOrderItemType == SalesOrderLineItemType.MISC_CREDIT || out.salesOrderItemType == SalesOrderLineItemType.MISC_SALE || out.salesOrderItemType == SalesOrderLineItemType.FLAT_RATE_TAX) {
                try {
                    out.description = description!!
                } catch (e: NullPointerException) {
                    throw MissingInformationException("Missing Misc or Tax Line Info: ${e.stackTrace.first().lineNumber}")
                }
            } else {
                try {
                    out.itemId = itemId!!

                    // Shipping and service items send cost, and every other item type sends a pick
                    // location.
                    if (item!!.itemType!! == ItemType.SHIPPING || item!!.itemType!! == ItemType.SERVICE) {
                        out.cost = cost!!
                    } else {
                        out.pickLocationId = pickLocationId!!
                    }
                } catch (e: NullPointerException) {
                    throw MissingInformationException("Missing Item Related Line Info: ${e.stackTrace.first().lineNumber}")
                }
            }
        }

        return out
    }
}
