/*
 * Assigns integer codes grouped by hundreds. Items use 100 to 102, inventory events 200, sales
 * orders 300 to 315, root location 400, customers 500 to 502, tax 600, payment terms 700 and
 * vendors 800 to 802. Every value is distinct, so a code alone identifies its case, and a new code
 * must not reuse a number.
 */
package com.dalmetro.boxstormmobile.constants

object IntentCode {
    const val INVENTORY_EVENT = 200

    const val SHOW_ITEM = 100
    const val EDIT_ITEM = 101
    const val SELECT_ITEM = 102

    /**
     * The sales-order codes run consecutively from 300 to 315.
     */
    const val SELECT_ITEM_FOR_SO_SALE_LINE_ITEM = 300;
    const val SELECT_ITEM_FOR_SO_RETURN_LINE_ITEM = 301;
    const val EDIT_SO_MISC_SALE_LINE_ITEM = 302;
    const val EDIT_SO_MISC_CREDIT_LINE_ITEM = 303;
    const val EDIT_SO_SALE_LINE_ITEM = 304;
    const val EDIT_SO_CREDIT_RETURN_LINE_ITEM = 305;
    const val EDIT_SO_NOTE_LINE_ITEM = 306;
    const val EDIT_SALES_ORDER = 307;
    const val EDIT_SO_LINE_ITEM = 308;
    const val CREATE_SO_MISC_SALE_LINE_ITEM = 309;
    const val CREATE_SO_MISC_CREDIT_LINE_ITEM = 310;
    const val CREATE_SO_LINE_ITEM = 311;
    const val CREATE_SALES_ORDER = 312;
    const val TAKE_PAYMENT = 313;
    const val SHOW_SALES_ORDER = 314;
    const val CREATE_FULFILLMENT = 315;
    const val SELECT_ROOT_LOCATION = 400

    const val SELECT_CUSTOMER = 500;
    const val CREATE_CUSTOMER = 501;
    const val EDIT_CUSTOMER = 502;
    const val SELECT_TAX = 600;
    const val SELECT_PAYMENT_TERM = 700;

    const val SELECT_VENDOR = 800;
    const val CREATE_VENDOR = 801;
    const val EDIT_VENDOR = 802;
}
