/*
 * Supplies the four tabs of the sales-order editor: general, items, address and notes. Every tab
 * is built from the same SalesOrder, and the location array goes only to the items tab. getItem
 * and getPageTitle use the same position order, so the two must be changed together.
 */
package com.dalmetro.boxstormmobile.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location

class SalesOrderEditPagerAdapter(
    fm: FragmentManager,
    private val salesOrder: SalesOrder,
    private val locations: Array<Location>
    ) : SmartFragmentStatePagerAdapter(fm) {
    /**
     * This must equal the number of positions handled in getItem and getPageTitle.
     */
    private val NUM_PAGES = 4

    override fun getCount(): Int {
        return NUM_PAGES
    }

    /**
     * Any position outside 0 to 3 gets a blank Fragment.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                SalesOrderEditGeneralFragment.newInstance(salesOrder)
            }
            1 -> {
                SalesOrderEditItemsFragment.newInstance(salesOrder, locations)
            }
            2 -> {
                SalesOrderEditAddressFragment.newInstance(salesOrder)
            }
            3-> {
                SalesOrderEditNotesFragment.newInstance(salesOrder)
            }
            else -> Fragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> {
                "General"
            }
            1 -> {
                "Items"
            }
            2 -> {
                "Address"
            }
            3-> {
                "Notes"
            }
            else -> ""
        }
    }
}
