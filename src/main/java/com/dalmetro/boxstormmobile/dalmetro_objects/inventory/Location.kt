/*
 * Represents a node in a location tree and serves it to a picker through the PickerData overrides.
 * Depth 0 marks a root, and each node may carry its parentLocation object. Equality and hashing
 * use the same six fields, so two instances with those fields equal count as one in sets and maps.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Address
import com.dalmetro.boxstormmobile.data_types.PickerData

import java.io.Serializable

class Location : PickerData(), Serializable {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    var address: Address? = null
    var addressId: Long? = null
    var id: Int? = null
    var parentLocation: Location? = null
    var parentLocationId: Int? = null
    var deleted: Boolean? = null
    var description: String? = null
    var name: String? = null
    var companyWide: Boolean? = null
    var version: Int? = null
    var useParentAddress: Boolean? = null
    var depth: Int? = null
    var path: String? = null
    var heritage: String? = null
    var displayName: String? = null
    // </editor-fold>

    val isRootLocation: Boolean get() {
        // A null depth counts as not a root.
        return depth != null && depth == 0
    }

    val rootParentLocation: Location? get() {
        // When this node is not at depth 0, it walks up the parentLocation links to the first
        // ancestor at depth 0. It returns null if the chain ends before reaching one. For example,
        // with C(depth 2) -> B(depth 1) -> A(depth 0), C yields A.
        if (depth == null || depth != 0) {
            var ancestor: Location? = parentLocation

            while (ancestor != null && (ancestor.depth == null || ancestor.depth != 0)) {
                ancestor = ancestor.parentLocation
            }

            return ancestor
        }

        /* If we've made it to this point, and depth is 0.. then SELF (this) is the ultimate parent */
        return this
    }

    override fun toString(): String {
        return displayName ?: ""
    }

    override fun getPickerDataId(): Int? {
        return id
    }

    override fun getPickerDataParentId(): Int? {
        return parentLocationId
    }

    override fun getPickerDataParentText(): String? {
        if (parentLocation != null) {
            return parentLocation?.name
        }
        return null
    }

    override fun getPickerDataParentAndSelfText(): String {
        // With no parent object the template prints "null", so name "Shelf" gives "Shelf (null)".
        return "$name (${parentLocation?.name})"
    }

    override fun getPickerDataImage(): Int? {
        return R.drawable.ic_dalmetro_icon_closed_small
    }

    override fun getPickerDataHighlightColor(): Int? {
        return R.color.dalmetroPrimaryColor
    }

    override fun getPickerDataExpandImage(): Int? {
        return R.drawable.ic_dalmetro_icon_open_small
    }

    override fun getPickerDataText(): String? {
        return name
    }

    override fun getFullName(): String? {
        // Swaps each "|" separator for an arrow, so "Main|Shelf" becomes "Main->Shelf".
        return displayName?.replace("|", "->")
    }

    override fun getPickerDataIndentLevel(): Int {
        // Depth must be set before the picker asks for the indent, because !! throws on null.
        return depth!!
    }

    /**
     * Compares id, name, displayName, path, parentLocationId and depth, which match the fields
     * hashCode uses. The other fields, such as address and description, are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Location

        if (id != other.id) return false
        if (name != other.name) return false
        if (displayName != other.displayName) return false
        if (path != other.path) return false
        if (parentLocationId != other.parentLocationId) return false
        if (depth != other.depth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (parentLocationId ?: 0)
        result = 31 * result + (depth ?: 0)
        return result
    }


}
