/*
 * Names item sort choices by display text and maps that text to a sort field name.
 */
package com.dalmetro.boxstormmobile.constants

enum class ItemSortType(val value: String) {
    NAME("Name"),
    QUANTITY("Quantity"),
    RECENT("Recent");

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Unknown text falls back to NAME.
         */
        fun fromString(value: String): ItemSortType {
            for (type in values()) {
                if (type.value == value) return type
            }

            return NAME
        }

        fun stringValues() = values().map { it.value }

        /**
         * Compares the text with each entry's display text. For example, "Quantity" gives
         * "totalQty", and any unknown text gives DATE_LAST_MODIFIED.
         */
        fun apiString(value: String): String {
            return when (value) {
                NAME.toString() -> "name"
                RECENT.toString() -> DATE_LAST_MODIFIED
                QUANTITY.toString() -> "totalQty"
                else -> DATE_LAST_MODIFIED
            }
        }

        /**
         * Returns its input unchanged for any status.
         */
        fun searchString(status: String): String {
            return when (status) {
                else -> status
            }
        }
    }
}
