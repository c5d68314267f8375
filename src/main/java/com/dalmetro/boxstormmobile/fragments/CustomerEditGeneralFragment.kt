/*
 * Shows the general section of a customer edit screen and fills it from the customer held by the
 * hosting CustomerEditActivity. After the view is created, the contact text fields are set from
 * that customer, and three requests then fetch payment terms, sales reps and customers. Each
 * response is stored back on the activity and turned into a spinner with a blank first entry, and
 * the customer's current value is preselected by name. The fragment only reads the customer here;
 * the lists it stores on the activity sit in the same order as the spinner rows.
 */
package com.dalmetro.boxstormmobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.dalmetro.boxstormmobile.CustomerEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesRep
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout

class CustomerEditGeneralFragment : BxFragment() {
    companion object {
        fun newInstance() = CustomerEditGeneralFragment()
    }

    /**
     * Set in onCreate and again in onResume, so it must not be read before onCreate runs.
     */
    private lateinit var _activity: CustomerEditActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails with a ClassCastException if the fragment is hosted by any other
        // activity.
        _activity = activity as CustomerEditActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_customer_edit_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // Reassigns the reference so it points at the activity the fragment is attached to when it
        // resumes.
        _activity = activity as CustomerEditActivity
    }

    private fun setupUI() {
        // The view!! calls are only reached from onViewCreated, where the view already exists.
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_name).editText?.setText(_activity.customer.displayName)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_phone).editText?.setText(_activity.customer.phone)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_mobile).editText?.setText(_activity.customer.mobile)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_fax).editText?.setText(_activity.customer.fax)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_email).editText?.setText(_activity.customer.email)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_other).editText?.setText(_activity.customer.other)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_url).editText?.setText(_activity.customer.url)
        view!!.findViewById<TextInputLayout>(R.id.customer_edit_general_notes).editText?.setText(_activity.customer.notes)

        // The three lookups are sent one after another and their callbacks may finish in any
        // order, since each one touches only its own spinner and list.
        setupPaymentTerms()
        setupSalesReps()
        setupParentCustomer()
    }

    private fun setupPaymentTerms() {
        _activity.apply {
            execute(api.getPaymentTerms()) { resp: ListTransformer<PaymentTerm> ->
                val terms = resp.list
                // Spinner row n matches element n-1 of this stored list, because row 0 is the
                // blank entry.
                paymentTerms = terms
                // Each of the three callbacks makes this call, so whichever response arrives first
                // enables the menu.
                setOptionsMenuEnabled(true)
                val listData = arrayListOf("")
                // A term with a null name becomes an empty string, which looks the same as the
                // blank first row.
                terms?.forEach { listData.add(it.displayName ?: "") }
                findViewById<Spinner>(R.id.customer_edit_general_terms).adapter = InterfaceUtil.makeDropDownAdapter(context, listData)
                // The match is by display name, so with duplicate names the first one wins. For
                // example, terms ["Net 30", "Net 60"] give rows ["", "Net 30", "Net 60"], and a
                // customer on "Net 60" selects row 2.
                val index = listData.indexOf(customer.paymentTerm?.displayName)
                findViewById<Spinner>(R.id.customer_edit_general_terms).setSelection(index)
            }
        }
    }

    private fun setupSalesReps() {
        _activity.apply {
            execute(api.getSalesReps()) { resp: ListTransformer<SalesRep> ->
                val reps = resp.list
                salesReps = reps
                setOptionsMenuEnabled(true)
                val listData = arrayListOf("")
                reps?.forEach { listData.add(it.displayName) }
                findViewById<Spinner>(R.id.customer_edit_general_rep).adapter = InterfaceUtil.makeDropDownAdapter(context, listData)
                val index = listData.indexOf(customer.representative?.displayName)
                findViewById<Spinner>(R.id.customer_edit_general_rep).setSelection(index)
            }
        }
    }

    private fun setupParentCustomer() {
        _activity.apply {
            execute(api.getCustomers()) { resp: ListTransformer<Customer> ->
                val customers = resp.list
                // Sorting happens before the list is stored, so the stored order and the
                // alphabetical spinner rows stay aligned.
                customers?.sortBy { it.displayName }
                parentCustomers = customers
                setOptionsMenuEnabled(true)
                val listData = arrayListOf("")
                customers?.forEach { listData.add(it.displayName ?: "") }
                findViewById<Spinner>(R.id.customer_edit_general_parent).adapter = InterfaceUtil.makeDropDownAdapter(context, listData)
                val index = listData.indexOf(customer.parentCustomer?.displayName)
                findViewById<Spinner>(R.id.customer_edit_general_parent).setSelection(index)
            }
        }
    }
}
