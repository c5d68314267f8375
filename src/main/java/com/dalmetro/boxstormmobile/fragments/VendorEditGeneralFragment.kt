/*
 * Fills the general vendor form from the vendor held by the hosting VendorEditActivity and loads
 * the payment-terms spinner from the API. After the view exists, onViewCreated calls setupUI,
 * which copies each vendor field into its input and then calls setupPaymentTerms. That method runs
 * the request through the activity's execute. Its callback saves the terms on the activity,
 * enables the options menu, fills the spinner and selects the vendor's current term. Edits are not
 * written back to the vendor here.
 */
package com.dalmetro.boxstormmobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.VendorEditActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout

class VendorEditGeneralFragment : BxFragment() {
    /**
     * Set in onCreate and again in onResume. The cast throws if the fragment is hosted by any
     * other activity.
     */
    private lateinit var _activity: VendorEditActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = activity as VendorEditActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vendor_edit_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        _activity = activity as VendorEditActivity
    }

    private fun setupUI() {
        // Runs from onViewCreated, so view is set. Each !! assumes the inflated layout contains
        // that id.
        var input: TextInputLayout? = view?.findViewById(R.id.vendor_edit_general_name)
        input!!.editText?.setText(_activity.vendor.displayName)

        input = view?.findViewById(R.id.vendor_edit_general_tax_identifier)
        input!!.editText?.setText(_activity.vendor.taxIdentifier)

        input = view?.findViewById(R.id.vendor_edit_general_account_number)
        input!!.editText?.setText(_activity.vendor.acctNum)

        val onlyShowCheckbox: CheckBox? = view?.findViewById(R.id.vendor_edit_general_vendorItemsOnPo)
        // The flag is a nullable Boolean, so null is shown as unchecked.
        onlyShowCheckbox!!.isChecked = (_activity.vendor.onlyShowVendorItemsOnPo == true)

        input = view?.findViewById(R.id.vendor_edit_general_phone)
        input!!.editText?.setText(_activity.vendor.phone)

        input = view?.findViewById(R.id.vendor_edit_general_mobile)
        input!!.editText?.setText(_activity.vendor.mobile)

        input = view?.findViewById(R.id.vendor_edit_general_fax)
        input!!.editText?.setText(_activity.vendor.fax)

        input = view?.findViewById(R.id.vendor_edit_general_email)
        input!!.editText?.setText(_activity.vendor.email)

        input = view?.findViewById(R.id.vendor_edit_general_other)
        input!!.editText?.setText(_activity.vendor.other)

        input = view?.findViewById(R.id.vendor_edit_general_url)
        input!!.editText?.setText(_activity.vendor.url)

        input = view?.findViewById(R.id.vendor_edit_general_notes)
        input!!.editText?.setText(_activity.vendor.notes)

        // setup spinner
        setupPaymentTerms()
    }

    private fun setupPaymentTerms() {
        _activity.run {
            // Inside run, api, paymentTerms, vendor and findViewById all resolve to the activity,
            // not the fragment.
            execute(api.getPaymentTerms()) { resp ->
                paymentTerms = resp.list
                // The options menu is enabled only once the terms response has arrived.
                setOptionsMenuEnabled(true)
                val terms: MutableList<String> = ArrayList()
                // The blank first entry at index 0 gives an empty choice. A term whose displayName
                // is null also shows as "".
                terms.add("")
                resp.list?.forEach {
                    val term = it.displayName ?: ""
                    terms.add(term)
                }
                val spinner: Spinner? = findViewById(R.id.vendor_edit_general_terms)
                val termsAdapter = InterfaceUtil.makeDropDownAdapter(this@VendorEditGeneralFragment.context, terms)
                spinner!!.adapter = termsAdapter
                // indexOf returns the first match, so duplicate names select the earliest. With
                // terms ["", "Net 30", "Net 60"] and a vendor term "Net 60", position is 2. It is
                // -1 when the vendor has no term or its name is absent.
                val position = terms.indexOf(vendor.paymentTerm?.displayName)
                findViewById<Spinner>(R.id.vendor_edit_general_terms)
                    .setSelection(position)
            }
        }
    }

    companion object {
        fun newInstance(): VendorEditGeneralFragment {
            return VendorEditGeneralFragment()
        }
    }
}
