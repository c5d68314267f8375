/*
 * Describes one stats row: its row type, description and quantity, plus an optional click handler.
 * Only the constructor sets the first three.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.stats

import android.view.View

class Stat {
    var rowType: StatRowType? = null
        private set
    var statQuantity = -1
        private set
    var statDescription = ""
        private set
    var handler: View.OnClickListener? = null

    /**
     * The empty constructor leaves the row type null, the quantity -1 and the description empty.
     */
    constructor()
    constructor(rowType: StatRowType, statDescription: String?, statQuantity: Int) {
        this.statQuantity = statQuantity
        // A null description is stored as an empty string.
        this.statDescription = statDescription ?: ""
        this.rowType = rowType
    }
}
