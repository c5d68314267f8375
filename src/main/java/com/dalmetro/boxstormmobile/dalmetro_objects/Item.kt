/*
 * Holds one catalog item's data and converts its price and quantities between units of measure,
 * using conversions that start or end at the default unit. getPriceInUOM scales the price by a
 * conversion factor, getQuantityInUOM multiplies or divides by a ratio depending on direction, and
 * possibleUOMs and getUOMbyName read units from the same conversion set. Property setters keep
 * linked fields in step: assigning itemType adjusts weight, and assigning defaultUom updates
 * defaultUom_id. clone and replaceWith copy fields by reference, so most collections and nested
 * objects end up shared between the two items.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.UomConversion
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.WeightUnit
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.util.isNotNull
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date
import java.util.TreeSet

class Item : Serializable, Cloneable {

    /**
     * Shallow copy. Sets, lists, Money and nested objects are shared with the original, except
     * trackingTypeList, whose getter hands over a new sorted set.
     */
    public override fun clone() : Item {
        val copy = Item()
        copy.id = this.id
        copy.version = this.version
        copy.dateCreated = this.dateCreated
        copy.name = this.name
        copy.description = this.description
        copy.price = this.price
        copy.cost = this.cost
        copy.totalQty = this.totalQty
        copy.sellAs = this.sellAs
        copy.sku = this.sku
        copy.upc = this.upc
        copy.url = this.url
        copy.notes = this.notes
        // itemType is assigned before weight, so the weight copied below replaces whatever zero or
        // null the itemType setter put there.
        copy.itemType = this.itemType
        copy.accountingId = this.accountingId
        copy.incomeAccountId = this.incomeAccountId
        copy.cogsAccountId = this.cogsAccountId
        copy.inventoryAssetAccountId = this.inventoryAssetAccountId
        copy.deleted = this.deleted
        copy.imageLinkList = this.imageLinkList
        copy.uomConversionList = this.uomConversionList
        copy.dateLastModified = this.dateLastModified
        copy.defaultUom_id = this.defaultUom_id
        // defaultUom_id is copied first, and this setter then replaces it with the unit's own id
        // when that id is non-null.
        copy.defaultUom = this.defaultUom
        copy.vendor = this.vendor
        copy.vendorId = this.vendorId
        copy.salesTaxId = this.salesTaxId
        copy.purchasingTaxId = this.purchasingTaxId
        copy.tagList = this.tagList
        copy.itemLocationList = this.itemLocationList
        copy.trackingTypeList = this.trackingTypeList
        copy.reorderPointList = this.reorderPointList
        // Reading kitItemList turns a null field into an empty list and stores it, so both items
        // end up holding that same list.
        copy.kitItemList = this.kitItemList
        copy.weight = this.weight
        copy.weightUnit = this.weightUnit
        return copy
    }
    /**
     * Overwrites this item in place with the other item's values, so every holder of this
     * reference sees them. It uses the same field order as clone, for the same itemType and
     * defaultUom reasons.
     */
    fun replaceWith(item : Item) {
        this.id = item.id
        this.version = item.version
        this.dateCreated = item.dateCreated
        this.name = item.name
        this.description = item.description
        this.price = item.price
        this.cost = item.cost
        this.totalQty = item.totalQty
        this.sellAs = item.sellAs
        this.sku = item.sku
        this.upc = item.upc
        this.url = item.url
        this.notes = item.notes
        this.itemType = item.itemType
        this.accountingId = item.accountingId
        this.incomeAccountId = item.incomeAccountId
        this.cogsAccountId = item.cogsAccountId
        this.inventoryAssetAccountId = item.inventoryAssetAccountId
        this.deleted = item.deleted
        this.imageLinkList = item.imageLinkList
        this.uomConversionList = item.uomConversionList
        this.dateLastModified = item.dateLastModified
        this.defaultUom_id = item.defaultUom_id
        this.defaultUom = item.defaultUom
        this.vendor = item.vendor
        this.vendorId = item.vendorId
        this.salesTaxId = item.salesTaxId
        this.purchasingTaxId = item.purchasingTaxId
        this.tagList = item.tagList
        this.itemLocationList = item.itemLocationList
        this.trackingTypeList = item.trackingTypeList
        this.reorderPointList = item.reorderPointList
        this.kitItemList = item.kitItemList
        this.weight = item.weight
        this.weightUnit = item.weightUnit
    }
    var id: Int? = null

    var version: Int? = null

    var dateCreated: Date? = null

    var name: String? = null
    var description: String = ""

    /**
     * Never null and starts at zero, unlike cost, because the price conversions below read it
     * directly.
     */
    var price = Money.ZERO

    var cost: Money? = null


    var totalQty: Quantity? = null

    var sellAs: String? = null


    var sku: String? = null

    var upc: String? = null

    var url: String? = null

    var notes: String? = null

    // Inventory and kit items always carry a weight; shipping and service items never do
    var itemType: ItemType? = null
        set(value) {
            field = value
            when (value) {
                // An existing weight is kept; zero is filled in only when none is set.
                ItemType.INVENTORY, ItemType.KIT -> if (this.weight == null) {
                    this.weight = BigDecimal.ZERO
                }
                ItemType.SHIPPING, ItemType.SERVICE -> this.weight = null
                else -> {
                }
            }
        }

    var accountingId: String? = null

    var incomeAccountId: Long? = null

    var cogsAccountId: Long? = null

    var inventoryAssetAccountId: Long? = null

    var deleted: Boolean? = null

    var imageLinkList: Set<ImageLink>? = null

    var uomConversionList: Set<UomConversion>? = null

    var dateLastModified: Date? = null

    var defaultUom_id: Long? = null

    // Keeps the previous id when the new unit has none
    var defaultUom: Uom? = null
        set(value) {
            field = value
            this.defaultUom_id = value?.id ?: this.defaultUom_id
        }

    var weight: BigDecimal? = null

    var weightUnit: WeightUnit? = null

    var vendor: Vendor? = null

    var vendorId: Long? = null

    var salesTaxId: Long? = null

    var purchasingTaxId: Long? = null

    var tagList: Set<Tag>? = null


    // Always hands out a sorted copy, never null; a null value is ignored
    var trackingTypeList: Set<TrackingType>? = null
        get() {
            // Copied into a local so the null check holds for the rest of the getter.
            val current = field
            if (current != null && !current.isEmpty()) {
                // A fresh TreeSet each call, so changes a caller makes to the returned set never
                // reach the stored field.
                return TreeSet<TrackingType>(current.toMutableSet())
            } else {
                return TreeSet<TrackingType>()
            }
        }
        set(value) {
            if (value != null) {
                field = value
            }
        }

    var reorderPointList: List<ReorderPoint>? = null

    /**
     * Starts empty and is never null, so getDefaultLocation can loop over it without a check.
     */
    var itemLocationList: ArrayList<ItemLocation> = ArrayList<ItemLocation>()

    var kitItemList: ArrayList<KitItem>? = null
        get() {
            // The empty list is stored back, so later reads return the same instance and additions
            // to it persist.
            val list = field ?: ArrayList<KitItem>()
            field = list
            return list
        }

    val isKit : Boolean
        get() {
            return itemType === ItemType.KIT
        }

    /**
     * Gathers the default unit and both ends of every conversion; the HashSet drops duplicates by
     * Uom equality, and the array order is not fixed.
     */
    val possibleUOMs: Array<Uom>
        get() {
            val out = HashSet<Uom>()
            if (this.defaultUom != null) {
                out.add(defaultUom!!)
            }
            val conversionList = this.uomConversionList
            if(conversionList != null) {
                for (oneConversion in conversionList) {
                    val toUOM = oneConversion.toUOM
                    if (toUOM != null) {
                        out.add(toUOM)
                    }
                    val fromUOM = oneConversion.fromUOM
                    if (fromUOM != null) {
                        out.add(fromUOM)
                    }
                }
            }
            return out.toTypedArray()
        }

    val possibleUOMNames: Array<String>
        get() {
            var out = ArrayList<String>()
            for(oneUOM in this.possibleUOMs) {
                // Units with a null or blank name are left out, so this array can be shorter than
                // possibleUOMs.
                if (oneUOM.name.isNotNull() && oneUOM.name!!.isNotBlank()) {
                    out.add(oneUOM.name!!)
                }
            }
            return out.toTypedArray()
        }


    /**
     * Returns the first item location whose default location has rootLocation as its root parent,
     * compared with ==, or null when none matches.
     */
    fun getDefaultLocation(rootLocation : Location): ItemLocation? {
        for (oneItemLocation in this.itemLocationList){
            if(oneItemLocation.defaultLocation.rootParentLocation == rootLocation)
                return oneItemLocation
        }
        return null
    }
    /**
     * Example: with price 2.00 and a conversion from the default unit to uomID with factor 12, the
     * result is 24.00.
     */
    fun getPriceInUOM(uomID: Int?): Money{
        // Ids are compared as Int, and a null uomID matches when defaultUom_id is also null,
        // returning the plain price.
        if (uomID == this.defaultUom_id?.toInt()) {
            return price
        }
        else if (this.uomConversionList != null){
            for (oneConversion in this.uomConversionList!!) {
                // Only conversions going out of the default unit are checked; a conversion that
                // points into the default unit is not used in reverse here.
                if (oneConversion.fromUOMID == this.defaultUom_id?.toInt() && oneConversion.toUOMID == uomID) {
                    return Money(price.bigDecimal.multiply(oneConversion.factor))
                }
            }
        }
        else {
            return Money.ZERO
        }
        // Reached when no conversion matches, so an unknown unit prices at zero instead of
        // failing.
        return Money.ZERO
    }
    /**
     * Returns qty unchanged for the default unit and otherwise converts it through the first
     * conversion that links the default unit and the target unit in either direction.
     */
    fun getQuantityInUOM(qty: Quantity?, targetUOM: Uom): Quantity? {

        if (targetUOM.id?.toInt() == this.defaultUom?.id?.toInt()) {
            return qty
        } else {
            val conversionList = this.uomConversionList ?: return null
            for (oneConversion in conversionList) {
                if (oneConversion.fromUOMID == this.defaultUom?.id?.toInt() && oneConversion.toUOMID == targetUOM.id?.toInt()) {
                    if (qty != null) {
                        // Default to target: 3 with ratio 12 gives 36.
                        return qty.multiply(oneConversion.ratio)
                    }
                } else if (oneConversion.fromUOMID == targetUOM.id?.toInt() && oneConversion.toUOMID == this.defaultUom?.id?.toInt()) {
                    if (qty != null) {
                        // Target to default: the same conversion is run backwards, so 36 with
                        // ratio 12 gives 3.
                        return qty.divide(oneConversion.ratio)
                    }
                }
            }
        }
        // Null when there are no matching conversions or when qty is null and the target is not
        // the default unit.
        return null
    }

    fun getUOMbyName(name: String?): Uom?{
        // Only conversion units are searched, and the first name match wins; without conversions
        // there is no match.
        for(oneConversion in this.uomConversionList ?: return null){
            if(name == oneConversion.toUOM?.name){
                return oneConversion.toUOM
            }
            else if(name == oneConversion.fromUOM?.name){
                return oneConversion.fromUOM
            }
        }
        return null
    }

    /**
     * True only when at least one tracking type is set; the getter it reads hands back an empty
     * set when none is stored.
     */
    val hasTracking: Boolean get() {
        if (this.trackingTypeList == null)
            return false
        return !this.trackingTypeList!!.isEmpty()
    }
}
