/*
 * Shows a customer's bill-to and ship-to addresses in editable fields on the hosting
 * CustomerEditActivity, reading values from that activity's customer object. Each onStart re-runs
 * setupUI, which fills the bill-to fields, sets the ship-to switch, wires the switch so that
 * turning it on locks the ship-to fields and copies the bill-to text into them, then fills the
 * ship-to fields. Country spinners are populated later, in a callback after the activity fetches
 * the country list through its api. The two setEnabled overloads apply one enabled or disabled
 * look to text layouts and to spinners.
 */
package com.dalmetro.boxstormmobile.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.dalmetro.boxstormmobile.CustomerEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxFragment
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout

class CustomerEditAddressFragment : BxFragment() {

    /**
     * Host activity cached in onStart and onResume; setupUI reads the customer, api and execute
     * from it.
     */
    private var _activity: CustomerEditActivity? = null
    /**
     * Set only inside the country-list callback, so reading it before that callback has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var countryList: ArrayList<String>

    companion object {
        fun newInstance(): CustomerEditAddressFragment {
            return CustomerEditAddressFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sales_order_edit_address, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The cast throws if the fragment is hosted by any other activity, so this fragment can
        // only live inside CustomerEditActivity.
        _activity = activity as CustomerEditActivity
        // Runs on every start, so returning to the fragment reloads all fields from the customer
        // and replaces any edits not yet written back.
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        _activity = activity as CustomerEditActivity
    }

    private fun setupUI() {

        // ------------------------------------------------------ BILL TO

        requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to).isEnabled = false
        // The bill-to switch is disabled and hidden, so the bill-to fields are always editable in
        // this screen.
        requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to).visibility = View.GONE
        setBillToEnabled(true)
        _activity?.let { activity ->

            // setup based on entity
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street).editText?.setText(activity.customer.addressBillTo.street)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city).editText?.setText(activity.customer.addressBillTo.city)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state).editText?.setText(activity.customer.addressBillTo.state)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip).editText?.setText(activity.customer.addressBillTo.postalCode)

            // handle ship to checkbox, checked unless the customer says otherwise
            activity.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).text = activity.getString(R.string.use_bill_to_address)
            activity.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isEnabled = true
            // A null flag on the customer counts as true, so ship-to starts out mirroring bill-to.
            activity.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked = activity.customer.useBillToAsShipTo?:true
        }

        // ------------------------------------------------------ SHIP TO

        // setup ship to field copy if checked
        requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).setOnCheckedChangeListener { button, checked ->
            if (checked) {
                // Checked means ship-to mirrors bill-to: its fields are locked and take a one-time
                // copy of the current bill-to text, which later bill-to edits do not update.
                setShipToEnabled(false)
                requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street).editText?.setText(requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street).editText?.text)
                requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city).editText?.setText(requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city).editText?.text)
                requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state).editText?.setText(requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state).editText?.text)
                requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip).editText?.setText(requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip).editText?.text)
            } else
                setShipToEnabled(true)
        }
        // The listener only fires on later changes, so the initial lock state is applied here from
        // whatever the switch already shows.
        setShipToEnabled(requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked.not())

        // setup based on entity
        _activity?.let { activity ->

            // setup based on entity
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street).editText?.setText(activity.customer.addressShipTo.street)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city).editText?.setText(activity.customer.addressShipTo.city)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state).editText?.setText(activity.customer.addressShipTo.state)
            activity.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip).editText?.setText(activity.customer.addressShipTo.postalCode)

            // get country list and set spinners
            activity.execute(activity.api.getCountryList()) {
                countryList = it
                activity.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country).adapter = InterfaceUtil.makeDropDownAdapter(_activity as Context?, countryList)
                // Falls back to the "Unknown" entry when the customer's country is not in the
                // list; for example, with ["Canada", "Unknown", "USA"] and country "Mexico",
                // indexOf gives -1, takeIf turns it into null, and the selection becomes 1.
                activity.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country).setSelection(countryList.indexOf(activity.customer.addressBillTo.country).takeIf { it >= 0 } ?: countryList.indexOf("Unknown"))
                activity.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country).adapter = InterfaceUtil.makeDropDownAdapter(_activity as Context?, countryList)
                activity.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country).setSelection(countryList.indexOf(activity.customer.addressShipTo.country).takeIf { it >= 0 } ?: countryList.indexOf("Unknown"))
            }
        }
    }

    /**
     * Groups the four bill-to text layouts and the bill-to country spinner so they share one
     * enabled state.
     */
    private fun setBillToEnabled(enabled: Boolean) {

        val textViews = arrayOf(
            requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street),
            requireView().findViewById(R.id.sales_order_edit_bill_to_city),
            requireView().findViewById(R.id.sales_order_edit_bill_to_state),
            requireView().findViewById(R.id.sales_order_edit_bill_to_zip))

        // set textview fields disabled / enabled
        setEnabled(enabled, *textViews)

        // set spinners disabled / enabled
        setEnabled(
            enabled,
            requireView().findViewById<Spinner>(R.id.sales_order_edit_bill_to_country))
    }

    private fun setShipToEnabled(enabled: Boolean) {

        val textViews = arrayOf(
            requireView().findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street),
            requireView().findViewById(R.id.sales_order_edit_ship_to_city),
            requireView().findViewById(R.id.sales_order_edit_ship_to_state),
            requireView().findViewById(R.id.sales_order_edit_ship_to_zip))

        // set textview fields disabled / enabled
        setEnabled(enabled, *textViews)

        // set spinners disabled / enabled
        setEnabled(
            enabled,
            requireView().findViewById<Spinner>(R.id.sales_order_edit_ship_to_country))
    }

    /**
     * Enabled fields get black text in a normal face. Disabled fields get grey italic text, which
     * marks values the user cannot edit. The disabled branch does not reset the layout's own
     * typeface.
     */
    private fun setEnabled(enabled: Boolean, vararg views: TextInputLayout) {
        if (enabled)
            views.forEach {
                it.isEnabled = true
                it.typeface = Typeface.DEFAULT
                it.editText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                it.editText?.setTypeface(null, Typeface.NORMAL)
            }
        else
            views.forEach {
                it.isEnabled = false
                it.editText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.transparent_grey))
                it.editText?.setTypeface(null, Typeface.ITALIC)
            }
    }

    /**
     * Turns off clickability as well as the enabled flag, so a locked country spinner also ignores
     * taps.
     */
    private fun setEnabled(enabled: Boolean, vararg views: Spinner) {
        views.forEach {
            it.isEnabled = enabled
            it.isClickable = enabled
        }
    }
}
