/*
 * Weight units whose labels double as JSON names, with helpers that index them against a list of
 * labels.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName

enum class WeightUnit(val value: String) {
    @SerializedName("Pounds")
    POUNDS("Pounds"),
    @SerializedName("Ounces")
    OUNCES("Ounces"),
    @SerializedName("Grams")
    GRAMS("Grams"),
    @SerializedName("Kilograms")
    KILOGRAMS("Kilograms");

    companion object {
        /**
         * Null for any label that does not match exactly.
         */
        fun fromString(value: String): WeightUnit? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }

        /**
         * The index matches the position in getStringValues, so GRAMS gives 2; null gives -1.
         */
        fun getPosition(weightUnit: WeightUnit?) : Int {
            return values().indexOf(weightUnit)
        }

        fun getStringValues(): List<String> = values().map { it.value }
    }
}
