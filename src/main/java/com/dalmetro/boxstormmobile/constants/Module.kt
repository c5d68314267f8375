/*
 * Defines the fixed set of navigation menu entries, each pairing a display-name string resource
 * with the payment plan it needs, its NavMenuType placement, an icon drawable and flags.
 * Declaration order puts top-level modules first, then each section header followed by its
 * sub-modules, so code that walks values() meets a header before its children. byName maps a shown
 * label back to its entry by resolving each resource through a Context.
 */
package com.dalmetro.boxstormmobile.constants

import android.content.Context
import com.dalmetro.boxstormmobile.R
import java.io.Serializable

enum class Module(
        val nameRID: Int,
        val paymentPlan: PaymentPlan,
        val entryType: NavMenuType,
        val firstAfterSection: Boolean,
        val iconID: Int,
        val isPlural: Boolean
) : Serializable {
    /**
     * USER_INFO and the three section headers carry 0 as iconID, while every other entry names a
     * drawable.
     */
    USER_INFO(R.string.module_name_user_info, PaymentPlan.FREE, NavMenuType.NONE, false, 0, false),
    DASHBOARD(R.string.module_name_dashboard, PaymentPlan.ULTIMATE, NavMenuType.MODULE, false, R.drawable.ic_view_dashboard, false),
    ITEMS(R.string.module_name_items, PaymentPlan.FREE, NavMenuType.MODULE, false, R.drawable.ic_tag, true),
    SCAN(R.string.module_name_scan, PaymentPlan.FREE, NavMenuType.MODULE, false, R.drawable.ic_barcode_scan_blk, false),
    PURCHASING(R.string.module_section_purchasing, PaymentPlan.NONE, NavMenuType.SECTION_HEADER, false, 0, false),
    VENDORS(R.string.module_name_vendors, PaymentPlan.BASIC, NavMenuType.SUB_MODULE, false, R.drawable.ic_account_multiple, true),
    SALES(R.string.module_section_sales, PaymentPlan.NONE, NavMenuType.SECTION_HEADER, false, 0, true),
    SALES_ORDERS(R.string.module_name_sales_orders, PaymentPlan.BASIC, NavMenuType.SUB_MODULE, false, R.drawable.ic_tag_multiple, true),
    CUSTOMERS(R.string.module_name_customers, PaymentPlan.BASIC, NavMenuType.SUB_MODULE, false, R.drawable.ic_account_multiple, true),
    EXECUTOR(R.string.module_section_executor, PaymentPlan.NONE, NavMenuType.SECTION_HEADER, false, 0, false),
    GLOBAL_USERS(R.string.module_name_global_users, PaymentPlan.NONE, NavMenuType.SUB_MODULE, false, R.drawable.ic_account_multiple, true),
    RETURNTOPRIMARYACCOUNT(R.string.module_name_return_to_primary_account, PaymentPlan.NONE, NavMenuType.SUB_MODULE, false, R.drawable.ic_account_key, false),
    HELP_CENTER(R.string.module_name_help_center, PaymentPlan.NONE, NavMenuType.MODULE, true, R.drawable.ic_help_circle_outline, false),
    MORE_FEATURES(R.string.module_name_more_features, PaymentPlan.FREE, NavMenuType.MODULE, false, R.drawable.ic_monitor_cellphone_star, false),
    APP_INFO(R.string.module_name_app_info, PaymentPlan.FREE, NavMenuType.MODULE, false, R.drawable.ic_information_outline, false),
    LOGOUT(R.string.module_name_logout, PaymentPlan.FREE, NavMenuType.MODULE, false, R.drawable.ic_logout, false);

    companion object {
        fun byName(name: String, context: Context): Module? {
            values().forEach {
                // Compares against localized text, so the result depends on the Context's current
                // locale. The first entry in declaration order whose resolved name equals the
                // label wins, and an unmatched label, such as one in another locale, returns null.
                if (context.resources.getString(it.nameRID) == name) {
                    return it
                }
            }
            return null
        }
    }
}
