/*
 * Orders sales order line items ascending by lineNumber; any non-SalesOrderLineItem argument fails
 * the cast with ClassCastException.
 */
package com.dalmetro.boxstormmobile

import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem

class SalesOrderLineNumberComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as SalesOrderLineItem).lineNumber, (second as SalesOrderLineItem).lineNumber)
    }
}
