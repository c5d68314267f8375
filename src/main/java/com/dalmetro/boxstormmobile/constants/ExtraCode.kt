/*
 * Collects string keys, each equal to its own constant's name, so every place that stores or reads
 * a value spells the key the same way. Because they are plain strings, two keys with the same text
 * would collide. Each value here is distinct, and any new key must be too. Changing a value's text
 * breaks every reader that still uses the old text.
 */
package com.dalmetro.boxstormmobile.constants

object ExtraCode {
    const val AUTO_LOGIN = "AUTO_LOGIN"
    const val ALL_LOCATIONS_LIST = "ALL_LOCATIONS_LIST"
    const val CUSTOMER_ID = "CUSTOMER_ID"
    const val REORDER_ITEMS = "REORDER_ITEMS"
    const val GO_TO_SIGNUP_PAGE = "GO_TO_SIGNUP_PAGE"
    const val HAS_NONE_OPTION = "HAS_NONE_OPTION"
    const val IS_NEW = "IS_NEW"
    const val ITEM = "ITEM"
    const val ITEM_ID = "ITEM_ID"
    const val ITEM_NAME = "ITEM_NAME"
    const val INTENT_CODE = "INTENT_CODE"
    const val INVENTORY_EVENT_TYPE = "INVENTORY_EVENT_TYPE"
    const val ITEM_TYPE = "ITEM_TYPE"
    const val LOCATION = "LOCATION"
    const val ORDER_TOTAL = "ORDER_TOTAL"
    const val PAYMENT_LIST = "PAYMENT_LIST"
    const val PAYMENT_TOTAL = "PAYMENT_TOTAL"
    const val PASSWORD = "PASSWORD"
    const val PAYMENT = "PAYMENT"
    const val PAYMENT_TERM = "PAYMENT_TERM"
    const val PAYMENT_TERM_LIST = "PAYMENT_TERM_LIST"
    const val PAYMENT_TYPE = "PAYMENT_TYPE"
    const val CUSTOMER = "CUSTOMER"
    const val ROOT_LOCATIONS_LIST = "ROOT_LOCATIONS_LIST"
    const val SALES_ORDER_ID = "SALES_ORDER_ID"
    const val SALES_ORDER = "SALES_ORDER"
    const val SALES_ORDER_LINE_ITEM_LIST = "SALES_ORDER_LINE_ITEM_LIST"
    const val SALES_ORDER_LINE_ITEM = "SALES_ORDER_LINE_ITEM"
    const val TAX = "TAX"
    const val TAX_LIST = "TAX_LIST"
    const val USERNAME = "USERNAME"
    const val VENDOR = "VENDOR"
}
