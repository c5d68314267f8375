/*
 * Builds an item's edit-screen tabs from its ItemType: every type gets General, INVENTORY adds
 * Locations and KIT adds Kit Items. The (title, fragment) pairs are created once in init, so
 * getItem, getCount and getPageTitle read one list and a position indexes title and fragment
 * together.
 */
package com.dalmetro.boxstormmobile.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.ItemType

class ItemEditPagerAdapter(fm: FragmentManager, itemType: ItemType) : SmartFragmentStatePagerAdapter(fm) {

    private val pages: ArrayList<Pair<String, BxFragment>>

    init {
        pages = when(itemType) {
            ItemType.INVENTORY -> arrayListOf(Pair("General", ItemEditGeneralFragment()), Pair("Locations", ItemEditLocationFragment()))
            ItemType.SHIPPING -> arrayListOf(Pair("General", ItemEditGeneralFragment()))
            ItemType.SERVICE -> arrayListOf(Pair("General", ItemEditGeneralFragment()))
            ItemType.KIT -> arrayListOf(Pair("General", ItemEditGeneralFragment()), Pair("Kit Items", ItemEditKitFragment()))
        }
    }

    override fun getItem(position: Int): Fragment {
        return pages[position].second
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return pages[position].first
    }
}
