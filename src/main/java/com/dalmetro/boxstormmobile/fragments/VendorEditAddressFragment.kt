/*
 * Shows and fills the address fields of the vendor held by the host VendorEditActivity. On each
 * start, it copies street, city, state and postal code from activity.vendor.address into the text
 * fields. It then asks the activity's api for the country list. When execute delivers the list, it
 * fills the country spinner and selects the vendor's country.
 */
package com.dalmetro.boxstormmobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.VendorEditActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayList

class VendorEditAddressFragment : BxFragment() {

    private var _activity: VendorEditActivity? = null
    /**
     * This is set only inside the execute callback, so it must not be read before the country list
     * has arrived.
     */
    private lateinit var countryList: ArrayList<String>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_purchase_order_edit_address, container, false)
    }

    /**
     * Because setup runs here, the fields are refilled from the vendor and the country list is
     * fetched again each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        _activity = activity as VendorEditActivity
        setupUI()
    }

    override fun onResume() {
        super.onResume()

        _activity = activity as VendorEditActivity
    }

    private fun setupUI() {

        // Views are looked up through the activity's hierarchy, not through this fragment's own
        // view.
        _activity?.let { activity ->
            activity.findViewById<TextInputLayout>(R.id.purchase_order_edit_address_street).editText?.setText(activity.vendor.address.street)
            activity.findViewById<TextInputLayout>(R.id.purchase_order_edit_address_city).editText?.setText(activity.vendor.address.city)
            activity.findViewById<TextInputLayout>(R.id.purchase_order_edit_address_state).editText?.setText(activity.vendor.address.state)
            activity.findViewById<TextInputLayout>(R.id.purchase_order_edit_address_zip).editText?.setText(activity.vendor.address.postalCode)

            activity.execute(activity.api.getCountryList()) {
                countryList = it

                // Example: with the list [Canada, Unknown, Mexico] and a vendor country of Peru,
                // indexOf gives -1, takeIf drops it, and index 1 is selected.
                activity.findViewById<Spinner>(R.id.purchase_order_edit_address_country).let {
                    it.adapter = InterfaceUtil.makeDropDownAdapter(_activity, countryList)
                    // A country missing from the list shows as "Unknown".
                    it.setSelection(countryList.indexOf(activity.vendor.address.country).takeIf { it >= 0 } ?: countryList.indexOf("Unknown"))
                }

            }
        }

    }

    companion object {
        /**
         * Takes no arguments, because all the data comes from the host activity.
         */
        fun newInstance(): VendorEditAddressFragment {

            val fragment = VendorEditAddressFragment()

            return fragment
        }
    }

}
