/*
 * Supplies the two tabs of the customer edit pager: general details at position 0 and addresses at
 * position 1. getItem, getPageTitle and getCount must agree on these positions. Any position
 * outside them gives an empty Fragment or an empty title.
 */
package com.dalmetro.boxstormmobile.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class CustomerEditPagerAdapter(fm: FragmentManager) : SmartFragmentStatePagerAdapter(fm) {

    companion object {
        private const val NUM_PAGES = 2;
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // Every call builds a new fragment instance instead of reusing an earlier one.
            0 -> CustomerEditGeneralFragment.newInstance()
            1 -> CustomerEditAddressFragment.newInstance()
            else -> {
                Fragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "General"
            1 -> "Addresses"
            else -> ""
        }
    }

    /**
     * Returning 2 means only positions 0 and 1 are requested, so the else branches handle
     * out-of-range positions.
     */
    override fun getCount(): Int {
        return NUM_PAGES;
    }
}
