/*
 * Lists inventory event kinds, each with a numeric id and a display label returned by toString.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import java.io.Serializable

enum class InventoryEventType(val id: Int, val value: String): Serializable {
    ADD(1, "Add"),
    REMOVE(2, "Remove"),
    MOVE(3, "Move"),
    CYCLE(4, "Cycle"),
    COST_ADJUST(5, "Adjust Cost"),
    TRACKING(6, "Tracking"),
    SHIP(7, "Ship"),
    RECEIVE(8, "Receive");

    override fun toString(): String {
        return value
    }

    companion object {

        /**
         * Maps a label back to its constant with an exact, case-sensitive match, so "Add" gives
         * ADD while "add" gives null.
         */
        fun fromValue(value: String): InventoryEventType?{
            for (e in values()){
                if (e.value == value) {
                    return e
                }
            }
            return null
        }
    }
}
