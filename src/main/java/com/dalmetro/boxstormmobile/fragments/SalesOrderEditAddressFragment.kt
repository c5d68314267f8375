/*
 * Lets the user edit a sales order's bill-to and ship-to addresses, and writes each change
 * straight into the SalesOrder given to newInstance. Setup waits for the host activity to fetch
 * the country list. setupUI then fills in missing defaults and, for each side, sets up the "use
 * customer" switch before the fields, because the field setup reads that switch's state. Text
 * watchers and spinner listeners copy edits into the order's Address objects, and flipping a
 * switch rewrites the fields, which fires those same watchers. For an order with fulfillments,
 * this setup enables no control.
 */
package com.dalmetro.boxstormmobile.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import androidx.core.content.ContextCompat
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.Address
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.google.android.material.textfield.TextInputLayout

class SalesOrderEditAddressFragment : BxFragment() {
    /**
     * Set in onCreate and again in onResume. It supplies both the API call for the country list
     * and the context for the spinner adapters.
     */
    private lateinit var _activity: BxActivity
    private lateinit var salesOrder: SalesOrder
    /**
     * Assigned only inside the country-list callback in setupUI. Every listener that indexes it is
     * attached after that point, so none of them can see it uninitialized.
     */
    private lateinit var countryList: ArrayList<String>

    companion object {
        private const val KEY_SALES_ORDER = "keySalesOrder"

        // The only route that supplies the argument onCreate needs. A fragment built any other way
        // has no KEY_SALES_ORDER entry and fails in onCreate.
        fun newInstance(salesOrder: SalesOrder): SalesOrderEditAddressFragment {
            val fragment = SalesOrderEditAddressFragment()
            val args = Bundle()
            args.putSerializable(KEY_SALES_ORDER, salesOrder)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _activity = activity as BxActivity
        // A missing argument makes the cast fail with an exception here, rather than leaving
        // salesOrder unset for later code.
        salesOrder = arguments?.getSerializable(KEY_SALES_ORDER) as SalesOrder
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("EditAddressFragment", "Creating view...")
        return inflater.inflate(R.layout.fragment_sales_order_edit_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("EditGeneralFragment", "View created")

        super.onViewCreated(view, savedInstanceState)

        // A null status counts as "no fulfillments", so the controls may be enabled. The flag is
        // read once and holds for the life of this view.
        setupUI(salesOrder.salesOrderStatus?.hasFulfillments ?: false)
    }

    override fun onResume() {
        super.onResume()

        // Re-reads the host each time the fragment resumes, so later callbacks use the activity it
        // is attached to now.
        _activity = activity as BxActivity
    }

    private fun setupUI(hasFulfillments: Boolean) {
        // The address fields need the country list, so they are set up once it has loaded
        _activity.execute(_activity.api.getCountryList()) {
            // If the view is already gone when the list arrives, the setup methods below do
            // nothing because of their view?.let guards, but the defaults are still written into
            // salesOrder.
            countryList = it
            // The switches show "use the customer's address" for an order that has not chosen, and
            // typed addresses need an address to go into.
            salesOrder.useCustomerBillTo = salesOrder.useCustomerBillTo ?: true
            salesOrder.useCustomerShipTo = salesOrder.useCustomerShipTo ?: true
            salesOrder.addressBillTo = salesOrder.addressBillTo ?: Address()
            salesOrder.addressShipTo = salesOrder.addressShipTo ?: Address()
            // Order matters here. Each field setup asks its switch whether it is checked, so the
            // switch state must be set first.
            setupBillToUseCustomer(hasFulfillments)
            setupBillToFields(hasFulfillments)
            setupShipToUseCustomer(hasFulfillments)
            setupShipToFields(hasFulfillments)
        }
    }

    private fun setupBillToUseCustomer(hasFulfillments: Boolean) {
        view?.let {
            // The checked state is set before the listener is attached, so this first assignment
            // does not clear or overwrite the fields.
            it.findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to)?.isChecked =
                salesOrder.useCustomerBillTo ?: true

            it.findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to)
                ?.setOnCheckedChangeListener { _, useCustomer ->
                    salesOrder.useCustomerBillTo = useCustomer
                    // Switching off blanks the fields and moves the spinner to "Unknown". The text
                    // watchers and the spinner listener then write those blanks and "Unknown" into
                    // salesOrder.addressBillTo, so the previous typed address is lost.
                    if (!useCustomer) {
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip)?.editText?.setText(
                            ""
                        )
                        it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)
                            ?.setSelection(countryList.indexOf("Unknown"))
                        enableBillToFields()
                    } else {
                        // Switching on copies the customer's bill-to address into the fields. The
                        // watchers then save a trimmed copy into the order's own addressBillTo. A
                        // missing customer or address yields empty strings and "Unknown".
                        val customer = salesOrder.customer
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street)?.editText?.setText(
                            customer?.addressBillTo?.street ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city)?.editText?.setText(
                            customer?.addressBillTo?.city ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state)?.editText?.setText(
                            customer?.addressBillTo?.state ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip)?.editText?.setText(
                            customer?.addressBillTo?.postalCode ?: ""
                        )
                        it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)
                            ?.setSelection(
                                countryList.indexOf(
                                    customer?.addressBillTo?.country ?: "Unknown"
                                )
                            )
                        // A customer-sourced address is read-only, so the fields are greyed out
                        // until the switch is turned off again.
                        disableBillToFields()
                    }
                }
            // Only ever enables the switch. With fulfillments, it keeps whatever enabled state the
            // view already had.
            if (!hasFulfillments) {
                it.findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to)?.isEnabled = true
            }
        }
    }

    private fun setupShipToUseCustomer(hasFulfillments: Boolean) {
        view?.let {
            it.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to)?.isChecked =
                salesOrder.useCustomerShipTo ?: true

            // Mirrors the bill-to switch. Turning it off blanks the ship-to fields and saves
            // blanks. Turning it on copies the customer's ship-to address through the watchers.
            it.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to)
                ?.setOnCheckedChangeListener { _, useCustomer ->
                    salesOrder.useCustomerShipTo = useCustomer
                    if (!useCustomer) {
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state)?.editText?.setText(
                            ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip)?.editText?.setText(
                            ""
                        )
                        it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country)
                            ?.setSelection(countryList.indexOf("Unknown"))
                        enableShipToFields()
                    } else {
                        val customer = salesOrder.customer
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street)?.editText?.setText(
                            customer?.addressShipTo?.street ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city)?.editText?.setText(
                            customer?.addressShipTo?.city ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state)?.editText?.setText(
                            customer?.addressShipTo?.state ?: ""
                        )
                        it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip)?.editText?.setText(
                            customer?.addressShipTo?.postalCode ?: ""
                        )
                        // The spinner listener runs on this selection and stores the matching
                        // countryList entry as the order's ship-to country.
                        it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country)
                            ?.setSelection(
                                countryList.indexOf(
                                    customer?.addressShipTo?.country ?: "Unknown"
                                )
                            )
                        disableShipToFields()
                    }
                }
            // As with bill-to, an order with fulfillments never has this switch enabled here.
            if (!hasFulfillments) {
                it.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to)?.isEnabled = true
            }
        }
    }

    /**
     * A selection updates the order's bill-to country by position in countryList.
     */
    private fun addBillToCountrySelectListener() {
        // The listener is attached before the adapter is set and a selection is made in
        // setupBillToFields. Those later steps therefore already report a country back into the
        // order.
        view?.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)
            ?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position indexes the adapter's data, and the adapter is built over countryList,
                // so the same index is valid here. addressBillTo is non-null after setupUI, so the
                // write always lands.
                salesOrder.addressBillTo?.country = countryList[position]
            }

            // Leaves the stored country as it was.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Do nothing
            }
        }
    }

    private fun addShipToCountrySelectListener() {
        view?.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Same indexing rule as bill-to: the ship-to adapter also wraps countryList,
                    // so position maps straight onto it.
                    salesOrder.addressShipTo?.country = countryList[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    private fun setupBillToFields(hasFulfillments: Boolean) {
        view?.let {
            // The stored values are put in before any watcher is attached, so filling the form
            // does not write back into the order.
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street)?.editText?.setText(
                salesOrder.addressBillTo?.street
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city)?.editText?.setText(
                salesOrder.addressBillTo?.city
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state)?.editText?.setText(
                salesOrder.addressBillTo?.state
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip)?.editText?.setText(
                salesOrder.addressBillTo?.postalCode
            )

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street)?.editText?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Trailing and leading spaces are dropped before saving. For example,
                        // typing " 12 Main St " stores "12 Main St". The same trim applies to
                        // city, state and zip.
                        salesOrder.addressBillTo?.street = s.toString().trim()
                    }

                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city)?.editText?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {}

                    override fun afterTextChanged(s: Editable?) {
                        salesOrder.addressBillTo?.city = s.toString().trim()
                    }

                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state)?.editText?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        // do nothing
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // do nothing
                    }

                    override fun afterTextChanged(s: Editable?) {
                        salesOrder.addressBillTo?.state = s.toString().trim()
                    }
                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip)?.editText?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {}

                    override fun afterTextChanged(s: Editable?) {
                        salesOrder.addressBillTo?.postalCode = s.toString().trim()
                    }
                })


            // Must come before the selection below so that the initial selection also reaches the
            // listener.
            addBillToCountrySelectListener()

            // The spinner starts disabled. Only the branch at the end of this method, or the
            // switch listener, turns it back on.
            setDisabled(it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country))
            // A stored country missing from the list joins it, so the spinner shows it and the
            // order keeps it.
            salesOrder.addressBillTo?.country?.let { country -> if (country !in countryList) countryList.add(country) }
            // Both spinners' adapters wrap the same countryList. A country appended for either
            // side is therefore in the one list that both listeners index. For example, with
            // ["Canada","Unknown","USA"] and a stored "Mexico", the list becomes four long and the
            // selection is 3.
            it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)?.adapter =
                ArrayAdapter(
                    _activity, android.R.layout.simple_spinner_dropdown_item,
                    countryList
                )

            // The stored country is looked up by name. An order with none shows "Unknown".
            it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)
                ?.setSelection(countryList.indexOf(salesOrder.addressBillTo?.country).takeIf { i -> i >= 0 } ?: countryList.indexOf("Unknown"))

            // Typed addresses are editable only when the order has no fulfillments and the switch
            // shows that the customer's address is not used. Otherwise these fields keep the state
            // the view already had, apart from the spinner disabled above.
            if (!hasFulfillments) {
                // Reads the switch state set moments earlier by setupBillToUseCustomer, which is
                // why setupUI calls that first.
                if (!requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_bill_to).isChecked) {
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip))

                    setEnabled(it.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country))
                }
            }
        }
    }

    private fun setupShipToFields(hasFulfillments: Boolean) {
        view?.let {
            // As with bill-to, the text is filled before the watchers are added, so the initial
            // fill does not write back into the order.
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street)?.editText?.setText(
                salesOrder.addressShipTo?.street
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city)?.editText?.setText(
                salesOrder.addressShipTo?.city
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state)?.editText?.setText(
                salesOrder.addressShipTo?.state
            )
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip)?.editText?.setText(
                salesOrder.addressShipTo?.postalCode
            )

            // The watcher comes from the activity's makeTextWatcher. Each callback receives the
            // text as the lambda's it and stores it on the order's ship-to address.
            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street)?.editText?.addTextChangedListener(
                _activity.makeTextWatcher {
                    salesOrder.addressShipTo?.street = it
                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city)?.editText?.addTextChangedListener(
                _activity.makeTextWatcher {
                    salesOrder.addressShipTo?.city = it
                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state)?.editText?.addTextChangedListener(
                _activity.makeTextWatcher {
                    salesOrder.addressShipTo?.state = it
                })

            it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip)?.editText?.addTextChangedListener(
                _activity.makeTextWatcher {
                    salesOrder.addressShipTo?.postalCode = it
                })



            // Attached before the adapter and the selection, as on the bill-to side.
            addShipToCountrySelectListener()

            setDisabled(it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country))
            // Appends to the shared list after the bill-to adapter already wraps it, so the list
            // both sides index can grow here.
            salesOrder.addressShipTo?.country?.let { country -> if (country !in countryList) countryList.add(country) }
            it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country)?.adapter =
                ArrayAdapter(_activity, android.R.layout.simple_spinner_dropdown_item, countryList)

            // As with bill-to, an order with no ship-to country shows "Unknown".
            it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country)
                ?.setSelection(countryList.indexOf(salesOrder.addressShipTo?.country).takeIf { i -> i >= 0 } ?: countryList.indexOf("Unknown"))

            // Same enabling rule as bill-to: no fulfillments, and the ship-to switch unchecked.
            if (!hasFulfillments) {
                if (!requireView().findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked) {
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state))
                    setEnabled(it.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip))
                    setEnabled(it.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country))
                }
            }
        }
    }

    /**
     * Needs a live view containing all four text layouts. The non-null assertions throw a
     * NullPointerException otherwise, while the spinner call simply does nothing if the spinner is
     * missing.
     */
    private fun enableBillToFields() {
        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip)!!)

        setEnabled(view?.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country))
    }

    /**
     * All five calls tolerate a null view or a missing field, since each setDisabled overload
     * checks for null.
     */
    private fun disableBillToFields() {
        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip))

        setDisabled(view?.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country))
    }

    /**
     * Same precondition as enableBillToFields: the view and the four ship-to text layouts must
     * exist.
     */
    private fun enableShipToFields() {
        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state)!!)

        setEnabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip)!!)

        setEnabled(view?.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country))
    }

    /**
     * Null-tolerant like disableBillToFields, so it is harmless to call while the view is being
     * torn down.
     */
    private fun disableShipToFields() {
        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state))

        setDisabled(view?.findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip))

        setDisabled(view?.findViewById<Spinner>(R.id.sales_order_edit_ship_to_country))
    }

    /**
     * Undoes the grey italic look that setDisabled applies. It also resets the layout's own
     * typeface, which setDisabled never changes.
     */
    private fun setEnabled(view: TextInputLayout) {
        view.isEnabled = true
        view.typeface = Typeface.DEFAULT
        view.editText?.setTextColor(ContextCompat.getColor(view.context!!, R.color.black))
        view.editText?.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Sets both isEnabled and isClickable, matching setDisabled, so that the spinner both shows as
     * enabled and opens on a tap.
     */
    private fun setEnabled(view: Spinner?) {
        view?.let {
            it.isEnabled = true
            it.isClickable = true
        }
    }

    /**
     * Marks the field read-only and greys and italicises its text so that a copied customer
     * address looks different from one the user can edit.
     */
    private fun setDisabled(view: TextInputLayout?) {
        view?.let {
            it.isEnabled = false
            it.editText?.setTextColor(ContextCompat.getColor(view.context!!, R.color.transparent_grey))
            it.editText?.setTypeface(null, Typeface.ITALIC)
        }
    }

    /**
     * A null spinner is ignored, which lets callers pass findViewById results without a check.
     */
    private fun setDisabled(view: Spinner?) {
        view?.let {
            it.isEnabled = false
            it.isClickable = false
        }
    }
}
