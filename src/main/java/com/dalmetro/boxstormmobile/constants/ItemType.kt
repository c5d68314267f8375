/*
 * Lists the item kinds, which Gson reads from JSON by each entry's SerializedName text. from()
 * compares names case-insensitively and returns null when none match.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class ItemType(val value: String) {
    @SerializedName("Inventory")
    INVENTORY("Inventory"),

    @SerializedName("Shipping")
    SHIPPING("Shipping"),

    @SerializedName("Service")
    SERVICE("Service"),

    @SerializedName("Kit") KIT("Kit");

    companion object {
        /**
         * Both sides are lowercased with the default locale before comparing.
         */
        fun from(str: String) = values().firstOrNull { it.value.lowercase(Locale.getDefault()) == str.lowercase(Locale.getDefault()) }
    }
}
