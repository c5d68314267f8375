/*
 * Serializable, Gson-mapped conversion between two units of measure, carrying their IDs and Uom
 * objects plus a multiply/factor pair from which ratio is derived.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

class UomConversion: Serializable{

    var id: Int? = null

    var dateCreated: Date? = null

    var dateLastModified: Date? = null

    var version: Int? = null

    var defaultConversion: Boolean? = false

    var multiply: BigDecimal? = null

    var factor: BigDecimal? = null

    var inverted: Boolean? = false

    var deleted: Boolean? = false

    @SerializedName("fromUomId")
    var fromUOMID: Int? = null

    @SerializedName("toUomId")
    var toUOMID: Int? = null

    @SerializedName("fromUom")
    var fromUOM: Uom? = null

    @SerializedName("toUom")
    var toUOM: Uom? = null

    /**
     * Gives null if either operand is null, and divides to 8 places with HALF_UP: 1/3 gives
     * 0.33333333 and 12/1 gives 12. A zero factor throws ArithmeticException, and inverted is not
     * applied here.
     */
    val ratio: BigDecimal? get() {
        factor?.let { factor ->
            return multiply?.divide(factor, 8, RoundingMode.HALF_UP)?.stripTrailingZeros()
        }
        return null
    }
}
