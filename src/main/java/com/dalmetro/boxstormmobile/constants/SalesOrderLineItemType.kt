/*
 * Serializable kinds of sales order line, each with a label that Gson also uses as its JSON name.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class SalesOrderLineItemType(val value: String) : Serializable {
    /**
     * NONE has no SerializedName, so Gson writes and reads it as "NONE", not "None".
     */
    NONE("None"),
    @SerializedName("Sale") SALE("Sale"),
    @SerializedName("Credit Return") CREDIT_RETURN("Credit Return"),
    @SerializedName("Misc. Sale") MISC_SALE("Misc. Sale"),
    @SerializedName("Misc. Credit") MISC_CREDIT("Misc. Credit"),
    @SerializedName("Note") NOTE("Note"),
    @SerializedName("Flat Rate Tax") FLAT_RATE_TAX("Flat Rate Tax");

    companion object {
        /**
         * Case-sensitive match on value; returns null when nothing matches.
         */
        fun fromString(value: String): SalesOrderLineItemType? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }
}
