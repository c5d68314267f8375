/*
 * Shows a sales order's general header fields inside SalesOrderEditActivity and lets the user edit
 * them. The host activity supplies the API calls, the execute helper that runs a block with each
 * result, and the watcher factories. The order arrives through newInstance's argument bundle and
 * is read in onCreate; onViewCreated then runs setupUI. Each setup method fills its field from the
 * order and, unless the order's status reports fulfillments, enables the field and wires a
 * watcher, spinner listener or picker launch. Picker results come back through onActivityResult,
 * which writes the chosen object to both its label and the order; onPause copies the PO number
 * field once more.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.dalmetro.boxstormmobile.DalmetroApplication
import com.dalmetro.boxstormmobile.CustomerActivity
import com.dalmetro.boxstormmobile.LocationActivity
import com.dalmetro.boxstormmobile.PaymentTermActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.SalesOrderEditActivity
import com.dalmetro.boxstormmobile.TaxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.Tax
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderSettings
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout
import java.util.LinkedList

class SalesOrderEditGeneralFragment: BxFragment() {
    /**
     * The host activity cast to SalesOrderEditActivity, which throws under any other host. It must
     * be set before setupUI, because every API call and every activity-wide findViewById in the
     * setup methods goes through it.
     */
    private lateinit var _activity: SalesOrderEditActivity
    /**
     * The order edited by this page. The text watchers, onActivityResult and onPause write into
     * it, while the tax, sales rep, status and new-order location setups write into
     * _activity.salesOrder instead.
     */
    private lateinit var salesOrder: SalesOrder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = activity as SalesOrderEditActivity
        // A missing argument makes this cast throw, so the fragment must be built through
        // newInstance.
        this.salesOrder = arguments?.getSerializable(KEY_SALES_ORDER) as SalesOrder
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Assigned again once the activity is created, with the same cast as in onCreate.
        _activity = activity as SalesOrderEditActivity
    }

    /**
     * Setup page specific UI changes and elements*
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("EditGeneralFragment", "View created")
        super.onViewCreated(view, savedInstanceState)
        // Whether the order is new comes from the host activity, not from the order itself.
        // A page shown again restores its state, and the order already holds what was picked.
        val isNewSalesOrder = (activity as SalesOrderEditActivity).isNew && savedInstanceState == null
        // hasFulfillments falls back to false when the order has no status, so a status-less order
        // gets every editable control.
        setupUI(isNewSalesOrder, salesOrder.salesOrderStatus?.hasFulfillments ?: false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("EditGeneralFragment", "Creating view...")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sales_order_edit_general, container, false)
    }

    /**
     * Handle Results from activity launches from the page*
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker falls through with no change to the order or the labels.
        if (resultCode == Activity.RESULT_OK) {
            // These request codes must match the startActivityForResult calls. Each extra key must
            // match what the picker returns.
            when (requestCode) {
            /*LOCATION RESULTS*/
                IntentCode.SELECT_ROOT_LOCATION -> {
                    // A null data Intent or a missing extra makes this cast throw, so each picker
                    // must return its object under the key read in its branch.
                    val chosenLocation = data?.getSerializableExtra("LOCATION") as Location
                    val textView: TextView? = (view?.findViewById(R.id.sales_order_edit_location))
                    textView!!.text = chosenLocation.displayName
                    // Only this fragment's salesOrder gets the picked location, while
                    // setupLocation puts a new order's default on _activity.salesOrder.
                    this.salesOrder.location = chosenLocation
                }
            /*CUSTOMER RESULTS*/
                IntentCode.SELECT_CUSTOMER -> {
                    val chosenCustomer = data?.getSerializableExtra("CUSTOMER") as Customer
                    val textView: TextView? = (view?.findViewById(R.id.sales_order_edit_customer))
                    textView!!.text = chosenCustomer.displayName

                    val emailsList: TextInputLayout? = (view?.findViewById(R.id.sales_order_edit_emails))
                    // Setting this text also fires the watcher added in setupEmail, so
                    // salesOrder.emails becomes the customer's email and replaces anything already
                    // typed.
                    emailsList!!.editText?.setText(chosenCustomer.email)

                    this.salesOrder.customer = chosenCustomer

                    val paymentTermsView: TextView? = view?.findViewById(R.id.sales_order_edit_payment_terms)
                    // Choosing a customer replaces the order's payment term with the customer's
                    // own. A customer with no term leaves the label empty and the order's term
                    // null.
                    paymentTermsView!!.text = chosenCustomer.paymentTerm?.displayName
                    this.salesOrder.paymentTerm = chosenCustomer.paymentTerm
                }

            /*TAX RESULTS*/
                IntentCode.SELECT_TAX -> {
                    val result = data?.getSerializableExtra("TAX") as Tax
                    val textView: TextView? = (view?.findViewById(R.id.sales_order_edit_tax))
                    textView!!.text = result.displayName
                    this.salesOrder.salesTax = result
                }
            /*PAYMENT TERMS RESULTS*/
                IntentCode.SELECT_PAYMENT_TERM -> {
                    val term = data?.getSerializableExtra("PAYMENT_TERM") as PaymentTerm
                    val textView: TextView? = (view?.findViewById(R.id.sales_order_edit_payment_terms))
                    textView!!.text = term.displayName
                    // A term picked after the customer overrides the customer's term, and picking
                    // a customer again overrides it back.
                    this.salesOrder.paymentTerm = term
                }
            }
        }
    }

    override fun onPause() {
        val poField: TextInputLayout? = view?.findViewById(R.id.sales_order_edit_customer_po_number)
        // The PO number field is copied into the order on every pause while it can be edited. This
        // covers edits the watcher did not capture; the display-only field of an order with
        // fulfillments may show "None", which is no PO number.
        if (poField!!.isEnabled) this.salesOrder.customerPONumber = poField.editText?.text.toString()
        super.onPause()
    }

    /**
     * Every setup looks up views, so this must run after onCreateView has returned the layout. The
     * setups that call _activity.execute finish their field only when the result block runs; the
     * others act at once.
     */
    private fun setupUI(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        setupOrderNumber(isNewSalesOrder, hasFulfillments)
        setupCustomer(hasFulfillments)

        setupCustomerPONumber(hasFulfillments)
        setupPaymentTerms(hasFulfillments)
        setupTax(isNewSalesOrder, hasFulfillments)

        setupSalesRep(isNewSalesOrder, hasFulfillments)
        setupEmail(isNewSalesOrder)
        setupLocation(isNewSalesOrder, hasFulfillments)
        setupStatus(isNewSalesOrder, hasFulfillments)
    }

    private fun setupOrderNumber(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        // New orders take their number from the settings' nextSONumber and are always made
        // editable. Existing orders show their stored number and become editable only without
        // fulfillments.
        if (isNewSalesOrder) {
            _activity.execute(_activity.api.getSalesOrderSettings()) { settings: SalesOrderSettings ->
                _activity.findViewById<TextInputLayout>(R.id.sales_order_edit_number)?.editText?.setText(settings.nextSONumber)
                setEnabled(_activity.findViewById<TextInputLayout>(R.id.sales_order_edit_number))
            }
        } else {
            val textInputLayout: TextInputLayout? = this.view?.findViewById(R.id.sales_order_edit_number)
            textInputLayout!!.editText?.setText(salesOrder.number)
            if (!hasFulfillments) {
                setEnabled(this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_number))
            }
        }
        val salesOrderNumberField: TextInputLayout? = this.view?.findViewById(R.id.sales_order_edit_number)
        // For existing orders the watcher is added after the stored number is set, so loading does
        // not write back. For new orders, if the settings block runs after this point, its setText
        // passes nextSONumber into salesOrder.number through this watcher.
        salesOrderNumberField?.editText?.addTextChangedListener(_activity.makeTextWatcher {
            this.salesOrder.number = it
        })
    }

    private fun setupCustomer(hasFulfillments: Boolean) {
        val customerTextView: TextView? = this.view?.findViewById(R.id.sales_order_edit_customer)
        // A missing customer shows an empty label.
        customerTextView?.text = this.salesOrder.customer?.displayName ?: ""

        if (!hasFulfillments) {
            val customerLine: RelativeLayout? = this.view?.findViewById(R.id.sales_order_edit_customer_line)
            // Tapping anywhere on the line opens CustomerActivity, and the pick returns through
            // onActivityResult under SELECT_CUSTOMER.
            customerLine?.setOnClickListener {
                val intent = Intent(context, CustomerActivity::class.java)
                startActivityForResult(intent, IntentCode.SELECT_CUSTOMER)
            }
            setEnabled(this.view?.findViewById<TextView>(R.id.sales_order_edit_customer))
            blackOutIcon(R.id.sales_order_edit_customer_icon)
        }
    }

    private fun setupCustomerPONumber(hasFulfillments: Boolean) {
        // Null and whitespace-only PO numbers both count as absent.
        val noCustomerPONumber = this.salesOrder.customerPONumber.isNullOrBlank()
        if (hasFulfillments) {
            // Read-only orders show the None string instead of an empty field. onPause skips this
            // disabled field, so that string never reaches the order.
            if (noCustomerPONumber) {
                this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number)!!.editText?.setText(this.getString(R.string.generic_none))
            } else {
                this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number)!!.editText?.setText(this.salesOrder.customerPONumber)
            }
        } else {
            this.setEnabled(this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number))
            // The watcher is added before the stored value is put in, so the setText below passes
            // through it and writes the same value back to the order.
            this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number)!!.editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    this@SalesOrderEditGeneralFragment.salesOrder.customerPONumber = this@SalesOrderEditGeneralFragment.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number)!!.editText?.text.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // An absent PO number leaves the field's text untouched.
            if (!noCustomerPONumber) {
                this.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_customer_po_number)!!.editText?.setText(this.salesOrder.customerPONumber)
            }
        }
    }

    private fun setupPaymentTerms(hasFulfillments: Boolean) {
        val paymentTermsView: TextView? = this.view?.findViewById(R.id.sales_order_edit_payment_terms)
        // A null term sets the label to null, which a TextView shows as empty.
        paymentTermsView?.text = this.salesOrder.paymentTerm?.displayName

        if (!hasFulfillments) {
            // The term list is captured by the click listener, so the line opens
            // PaymentTermActivity only after this block has run with the getPaymentTerms result.
            _activity.execute(_activity.api.getPaymentTerms()) { result ->
                val paymentTermViewLine: RelativeLayout? = _activity.findViewById(R.id.sales_order_edit_payment_term_line)
                paymentTermViewLine?.setOnClickListener {
                    val intent = Intent(context, PaymentTermActivity::class.java)
                    // The picker chooses from this list and returns its choice under PAYMENT_TERM.
                    intent.putExtra("PAYMENT_TERM_LIST", result.list)
                    startActivityForResult(intent, IntentCode.SELECT_PAYMENT_TERM)
                }
                setEnabled(_activity.findViewById<TextView>(R.id.sales_order_edit_payment_terms))
                blackOutIcon(R.id.sales_order_edit_payment_terms_icon)
            }
        } else {
            val paymentTermView: TextView? = this.view?.findViewById(R.id.sales_order_edit_payment_terms)
            paymentTermView!!.text = this.salesOrder.paymentTerm?.displayName
        }
    }

    private fun setupTax(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        if (!hasFulfillments) {
            _activity.execute(_activity.api.getTaxes()) { result ->
                val taxViewLine: RelativeLayout? = _activity.findViewById(R.id.sales_order_edit_tax_line)
                taxViewLine?.setOnClickListener {
                    val intent = Intent(context, TaxActivity::class.java)
                    // The picker gets the fetched tax list plus HAS_NONE_OPTION, and its choice
                    // returns under TAX to onActivityResult.
                    intent.putExtra("TAX_LIST", result.list)
                    intent.putExtra("HAS_NONE_OPTION", true)
                    startActivityForResult(intent, IntentCode.SELECT_TAX)
                }

                if (isNewSalesOrder) {
                    // New orders start with the company's default sales tax. This requires
                    // DalmetroApplication.company to be set.
                    this@SalesOrderEditGeneralFragment._activity.salesOrder.salesTax = DalmetroApplication.company!!.salesTax
                    val textView: TextView? = _activity.findViewById(R.id.sales_order_edit_tax)
                    // When the company has no default tax, the label falls back to generic_none.
                    textView?.text = this@SalesOrderEditGeneralFragment._activity.salesOrder.salesTax?.displayName
                            ?: _activity.getString(R.string.generic_none)
                } else {
                    val textView: TextView? = _activity.findViewById(R.id.sales_order_edit_tax)
                    // Existing orders show the tax stored on _activity.salesOrder, with the same
                    // None fallback.
                    textView?.text = this@SalesOrderEditGeneralFragment._activity.salesOrder.salesTax?.displayName
                            ?: _activity.getString(R.string.generic_none)
                }
                setEnabled(_activity.findViewById<TextView>(R.id.sales_order_edit_tax))
                blackOutIcon(R.id.sales_order_edit_tax_icon)
            }
        } else {
            val textView: TextView? = this.view?.findViewById(R.id.sales_order_edit_tax)
            // Read-only orders show the tax from this fragment's salesOrder, with the same
            // fallback and no picker wired.
            textView!!.text = this.salesOrder.salesTax?.displayName
                    ?: (this.getString(R.string.generic_none))
        }
    }

    private fun setupSalesRep(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        if (!hasFulfillments) {
            _activity.execute(_activity.api.getSalesReps()) { response ->
                val repNames: List<String>? = response.list?.map { it.displayName }
                val list: LinkedList<String> = LinkedList(repNames)
                // push inserts None at the head, so spinner position 0 is None and position i maps
                // to response.list[i - 1]. For reps [A, B] the spinner holds [None, A, B], and
                // picking position 2 stores B.
                list.push(_activity.getString(R.string.generic_none))

                _activity.findViewById<Spinner>(R.id.sales_order_edit_sales_rep)?.adapter = InterfaceUtil.makeDropDownAdapter(this.view?.context, list)
                _activity.findViewById<Spinner>(R.id.sales_order_edit_sales_rep)?.onItemSelectedListener = _activity.makeSpinnerWatcherIndex {
                    if (it == 0) {
                        this@SalesOrderEditGeneralFragment._activity.salesOrder.representative = null
                    } else {
                        this@SalesOrderEditGeneralFragment._activity.salesOrder.representative = response.list?.get(it - 1)
                    }
                }
                if (!isNewSalesOrder) {
                    // Existing orders select their rep by display name. A missing rep, or a name
                    // not in the list, selects position 0, the None entry; duplicate names select
                    // the first match.
                    _activity.findViewById<Spinner>(R.id.sales_order_edit_sales_rep)?.setSelection(this.getSpinnerIndex(_activity.findViewById<Spinner>(R.id.sales_order_edit_sales_rep), this@SalesOrderEditGeneralFragment._activity.salesOrder.representative?.displayName))
                }
            }
        } else {
            val defaultString = this.salesOrder.representative?.displayName
            // Read-only orders get a one-entry list holding the rep's name, or None when there is
            // no rep, and the spinner is disabled.
            val adapter = InterfaceUtil.makeDropDownAdapter(this.view?.context, listOf(defaultString
                    ?: getString(R.string.generic_none))
            )
            this.view?.findViewById<Spinner>(R.id.sales_order_edit_sales_rep)!!.adapter = adapter
            this.view?.findViewById<Spinner>(R.id.sales_order_edit_sales_rep)!!.isEnabled = false
        }
    }

    private fun setupEmail(isNewSalesOrder: Boolean) {
        // New orders leave this field for a customer pick to fill. Existing orders load their
        // stored emails before the watcher exists, so loading does not write back.
        if (!isNewSalesOrder) {
            val emailsList: TextInputLayout? = this.view?.findViewById(R.id.sales_order_edit_emails)
            emailsList!!.editText?.setText(this.salesOrder.emails)
        }
        val emailsList: TextInputLayout? = this.view?.findViewById(R.id.sales_order_edit_emails)
        // Every later change, including the setText from a customer pick, overwrites
        // salesOrder.emails with the whole field text.
        emailsList!!.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                this@SalesOrderEditGeneralFragment.salesOrder.emails = this@SalesOrderEditGeneralFragment.view?.findViewById<TextInputLayout>(R.id.sales_order_edit_emails)!!.editText?.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun setupLocation(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        if (!hasFulfillments) {
            // The location list from this call is captured by the click listener and sent as
            // ROOT_LOCATIONS_LIST. The pick comes back under SELECT_ROOT_LOCATION.
            _activity.execute(_activity.api.getLocations(0)) { result ->
                val locationViewLine: RelativeLayout? = _activity.findViewById(R.id.sales_order_edit_location_line)
                locationViewLine?.setOnClickListener {
                    val intent = Intent(context, LocationActivity::class.java)
                    intent.putExtra("ROOT_LOCATIONS_LIST", result.list)
                    startActivityForResult(intent, IntentCode.SELECT_ROOT_LOCATION)
                }

                if (!isNewSalesOrder) {
                    val textView: TextView? = _activity.findViewById(R.id.sales_order_edit_location)
                    // Existing orders must have a location on _activity.salesOrder, or this
                    // throws.
                    textView?.text = this@SalesOrderEditGeneralFragment._activity.salesOrder.location!!.displayName
                } else {
                    // New orders start at the company's default location, which needs
                    // DalmetroApplication.company to be set. A null default leaves the label empty
                    // and the order's location null.
                    this@SalesOrderEditGeneralFragment._activity.salesOrder.location = DalmetroApplication.company!!.defaultLocation
                    val textView: TextView? = _activity.findViewById(R.id.sales_order_edit_location)
                    textView?.text = DalmetroApplication.company!!.defaultLocation?.displayName
                }
                setEnabled(_activity.findViewById<TextView>(R.id.sales_order_edit_location))
                blackOutIcon(R.id.sales_order_edit_location_icon)
            }
        } else {
            val textView: TextView? = this.view?.findViewById(R.id.sales_order_edit_location)
            // Read-only orders also need a location on this fragment's salesOrder.
            textView!!.text = this.salesOrder.location!!.displayName
        }
    }

    private fun setupStatus(isNewSalesOrder: Boolean, hasFulfillments: Boolean) {
        if (!hasFulfillments) {
            // Only the statuses in SalesOrderStatus.pickable are offered, by their value strings.
            // The listener maps the chosen string back through fromString into
            // _activity.salesOrder.
            this.view?.findViewById<Spinner>(R.id.sales_order_edit_status)!!.adapter = InterfaceUtil.makeDropDownAdapter(this.view?.context,
                    SalesOrderStatus.pickable.map { it.value })
            _activity.findViewById<Spinner>(R.id.sales_order_edit_status).onItemSelectedListener = _activity.makeSpinnerWatcher {
                _activity.salesOrder.salesOrderStatus = SalesOrderStatus.fromString(it)
            }
            if (!isNewSalesOrder) {
                // Existing orders need a status here. A status outside pickable finds no match and
                // falls to position 0, the first pickable status.
                this.view?.findViewById<Spinner>(R.id.sales_order_edit_status)!!.setSelection(this.getSpinnerIndex(this.view?.findViewById<Spinner>(R.id.sales_order_edit_status)!!,
                        this.salesOrder.salesOrderStatus!!.value))
            }
        } else {
            this.view?.findViewById<Spinner>(R.id.sales_order_edit_status)!!.adapter = InterfaceUtil.makeDropDownAdapter(this.view?.context,
                    listOf(this.salesOrder.salesOrderStatus))
            this.view?.findViewById<Spinner>(R.id.sales_order_edit_status)!!.isEnabled = false
        }
    }

    /**
     * Swaps the icon of a line that was made editable to the chevron drawable. The lookup goes
     * through the activity, so nothing happens when the fragment is detached or the id is absent.
     */
    internal fun blackOutIcon(viewResourceID: Int) {
        val icon: AppCompatImageView? = this.activity?.findViewById(viewResourceID)
        icon?.setImageResource(R.drawable.ic_chevron_right_black_24dp)
    }

    /**
     * Gives a TextInputLayout its editable look: enabled, default typeface, and black,
     * normal-style input text. Null is ignored, so callers can pass lookups that found nothing.
     */
    private fun setEnabled(view: TextInputLayout?) {
        if (view != null) {
            view.isEnabled = true
            view.typeface = Typeface.DEFAULT
            view.editText?.setTextColor(ContextCompat.getColor(view.context, R.color.black))
            view.editText?.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Same treatment for a plain label on a picker line, which is enabled, set to normal style and
     * turned black.
     */
    private fun setEnabled(view: TextView?) {
        if (view != null) {
            view.isEnabled = true
            view.setTypeface(null, Typeface.NORMAL)
            if (view.context != null) {
                view.setTextColor(ContextCompat.getColor(view.context, R.color.black))
            }
        }
    }

    /**
     * Linear search for the first spinner item equal to string. It returns 0 both on no match and
     * on an empty spinner, so callers fall back to their first entry. For items [None, A, B], "B"
     * gives 2 and "C" gives 0.
     */
    internal fun getSpinnerIndex(spinner: Spinner, string: String?): Int {
        val count = spinner.count
        if (count > 0) {
            for (index in 0 until count) {
                if (spinner.getItemAtPosition(index) == string) {
                    return index
                }
            }
        }
        return 0
    }

    companion object {
        /**
         * newInstance writes the order under this key and onCreate reads it back.
         */
        private const val KEY_SALES_ORDER = "keySalesOrder"
        /**
         * The way to build a working fragment, since onCreate requires this argument.
         */
        fun newInstance(salesOrder: SalesOrder): SalesOrderEditGeneralFragment {
            val fragment = SalesOrderEditGeneralFragment()

            val bundle = Bundle()
            bundle.putSerializable(KEY_SALES_ORDER, salesOrder)
            fragment.arguments = bundle

            return fragment
        }

    }
}
