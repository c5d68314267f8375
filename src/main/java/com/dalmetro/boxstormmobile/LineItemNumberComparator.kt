/*
 * Sorts sales order line items in ascending lineNumber order; an element that isn't a
 * SalesOrderLineItem makes the cast throw ClassCastException.
 */
package com.dalmetro.boxstormmobile

import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem

class LineItemNumberComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as SalesOrderLineItem).lineNumber, (second as SalesOrderLineItem).lineNumber)
    }
}
