/*
 * Makes one PaymentTypeFragment tab per PaymentType constant, in declaration order, titled with
 * the constant's value. getPaymentAt maps a tab position back to its PaymentType by passing that
 * title to fromValue, so titles and pages share positions.
 */
package com.dalmetro.boxstormmobile.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dalmetro.boxstormmobile.constants.PaymentType

class PaymentPagerAdapter(fm: FragmentManager) : SmartFragmentStatePagerAdapter(fm) {

    private val PAGES: List<PaymentTypeFragment>
    private val TITLES: List<String>

    init {
        PAGES = PaymentType.values().map { paymentType -> PaymentTypeFragment.newInstance(paymentType) }
        TITLES = PaymentType.values().map { it.value }
    }

    override fun getCount(): Int {
        return PAGES.count()
    }

    override fun getItem(position: Int): Fragment {
        return PAGES[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return TITLES[position]
    }

    fun getPaymentAt(position: Int) :  PaymentType?{
        return PaymentType.fromValue(TITLES[position])
    }
}
