/*
 * Serializable, cloneable unit of measure in which every field is nullable. clone copies each
 * field one by one into a new Uom. equals and hashCode look only at id, name and abbreviation, so
 * two units that differ in description, flags, dates or conversions still count as equal.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.UomConversion

import java.io.Serializable

class Uom : Serializable, Cloneable {
    var id: Long? = null
    var dateCreated: String? = null
    var dateLastModified: String? = null
    var version: String? = null
    var name: String? = null
    var description: String? = null
    var abbreviation: String? = null
    var deleted: Boolean? = null
    var isIntegral: Boolean? = null
    var defaultFlag: Boolean? = null
    var conversions: List<UomConversion>? = null

    public override fun clone(): Uom {
        val clone = Uom()
        clone.id = id
        clone.dateCreated = dateCreated
        clone.dateLastModified = dateLastModified
        clone.version = version
        clone.name = name
        clone.description = description
        clone.abbreviation = abbreviation
        clone.deleted = deleted
        clone.isIntegral  = isIntegral
        clone.defaultFlag = defaultFlag
        // The clone points to the same list object as the original; no new list is built.
        clone.conversions = conversions
        return clone
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Uom
        if (id != other.id) return false
        if (name != other.name) return false
        if (abbreviation != other.abbreviation) return false
        return true
    }

    /**
     * Mixes the same three fields that equals compares, using the multiplier 31 and treating null
     * as 0, so units that are equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (abbreviation?.hashCode() ?: 0)
        return result
    }


}
