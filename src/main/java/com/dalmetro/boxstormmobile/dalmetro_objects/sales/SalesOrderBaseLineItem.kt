/*
 * Declares an empty, open, Serializable base type for sales order line items.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.sales

import java.io.Serializable

open class SalesOrderBaseLineItem : Serializable{



}
