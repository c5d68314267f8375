/*
 * Row-filling contract for SimpleListAdapter: bind builds views in an empty row, and update
 * refreshes a reused one.
 */
package com.dalmetro.boxstormmobile

import android.widget.LinearLayout

interface UIBinder<T> {
    fun bind(layout: LinearLayout, obj: T)
    fun update(layout: LinearLayout, obj: T)
}
