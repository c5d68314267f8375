/*
 * Holds the unit lists and the line item under edit, and derives a title from the item's type.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.ViewModel

import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem

class LineItemEditViewModel : ViewModel() {
    /**
     * Both lateinit lists must be assigned before use, or reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var allUOMs: List<Uom>
    lateinit var uomNames: List<String>
    var salesOrderLineItem: SalesOrderLineItem? = null

    /**
     * Returns null when no line item is set or when it has no type.
     */
    fun getTitle(): String? {
        return salesOrderLineItem?.salesOrderItemType?.value
    }
}
