/*
 * Supplies the vendor edit pager with two pages, General and Address, and their tab titles. Any
 * position outside 0–1 gets a blank Fragment and an empty title.
 */
package com.dalmetro.boxstormmobile.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class VendorEditPagerAdapter(fm: FragmentManager) : SmartFragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        return NUM_PAGES
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> VendorEditGeneralFragment.newInstance()
            1 -> VendorEditAddressFragment.newInstance()
            else -> Fragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "General"
            1 -> "Address"
            else -> ""
        }
    }

    companion object {
        /**
         * Must match the cases handled in getItem and getPageTitle.
         */
        private const val NUM_PAGES = 2
    }
}
