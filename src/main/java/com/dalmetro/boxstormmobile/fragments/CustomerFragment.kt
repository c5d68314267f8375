/*
 * Shows up to LOAD_COUNT customers matching the search box, fetched as the first page of the most
 * recently modified and then sorted by name on the device. fetchCustomers runs on resume, on
 * pull-to-refresh and after a pause in typing, each time replacing the whole list. New customers
 * are made in CustomerEditActivity, started for a result, and a created customer that comes back
 * opens in CustomerShowActivity. Row taps reach onClickCallback, a Retrofit Callback handed to
 * CustomerAdapter, which opens the show screen for the customer it receives.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.CustomerEditActivity
import com.dalmetro.boxstormmobile.CustomerShowActivity
import com.dalmetro.boxstormmobile.HomeActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.adapters.CustomerAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * The Customers module: the company's customers, searched by name. A row opens the customer; the menu creates
 * one.
 */
class CustomerFragment : BxFragment() {
    /**
     * Only page 1 is ever requested, so no more than this many customers are listed.
     */
    private val LOAD_COUNT: Int = 100
    /**
     * Milliseconds of typing pause before a fetch.
     */
    private val SEARCH_DEBOUNCE: Long = 500

    private lateinit var _activity: BxActivity
    private lateinit var customerListAdapter: CustomerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        activity?.title = getString(R.string.module_name_customers)
        return inflater.inflate(R.layout.fragment_customers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a BxActivity; the cast throws otherwise.
        _activity = activity as BxActivity

        val customerList = view.findViewById<RecyclerView>(R.id.customers_customer_list)
        customerList.layoutManager = LinearLayoutManager(_activity)
        // onClickCallback is a property initialised when the fragment is built, so it is ready
        // here.
        customerListAdapter = CustomerAdapter(_activity, onClickCallback)
        customerList.adapter = customerListAdapter
        customerList.itemAnimator = DefaultItemAnimator()

        view.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container).setOnRefreshListener { fetchCustomers() }

        // skipInitialValue avoids a fetch at subscription, and observeOn returns to the main
        // thread because debounce emits on a background scheduler.
        view.findViewById<EditText>(R.id.customers_search_input).textChanges()
            .skipInitialValue()
            .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { fetchCustomers() }
            .addTo(_activity.disposables)
    }

    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).setActiveNavItem(Module.CUSTOMERS)
        // Refetches on each return, so changes made in the customer screens appear.
        fetchCustomers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The safe cast tolerates a missing intent or extra.
        val customer = data?.getSerializableExtra("CUSTOMER") as Customer?
        if (resultCode == Activity.RESULT_OK && requestCode == IntentCode.CREATE_CUSTOMER && customer != null) {
            // Only a successful create that returns a customer opens it; every other result goes
            // to the superclass.
            startActivity(Intent(context, CustomerShowActivity::class.java).putExtra("CUSTOMER", customer as Serializable))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // This fragment inflates its own menu resource; the item screen only reveals an action.
        inflater.inflate(R.menu.customer_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.new_customer)?.isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.new_customer) return super.onOptionsItemSelected(item)
        val editActivityIntent = Intent(activity, CustomerEditActivity::class.java)
        editActivityIntent.putExtra("CUSTOMER", Customer() as Serializable)
        editActivityIntent.putExtra("INTENT_CODE", IntentCode.CREATE_CUSTOMER)
        // The request code equals INTENT_CODE, so onActivityResult can recognise the create
        // result.
        startActivityForResult(editActivityIntent, IntentCode.CREATE_CUSTOMER)
        return true
    }

    private fun fetchCustomers() {
        val refreshContainer = view?.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container)
        // doOnTerminate turns the spinner off after either success or error.
        refreshContainer?.isRefreshing = true
        // Sent untrimmed, unlike the item search.
        val searchText = view?.findViewById<EditText>(R.id.customers_search_input)?.text.toString()
        // Page 1 is sorted by dateLastModified, descending, so the most recently changed customers
        // fill the page before the local sort by name.
        _activity.api.getCustomers(1, LOAD_COUNT, "dateLastModified", true, searchText)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { refreshContainer?.isRefreshing = false }
            .subscribe({ result ->
                customerListAdapter.clear()
                // compareValues puts customers with a null name first, then orders the rest by
                // name.
                customerListAdapter.add(result.list?.sortedWith { a, b -> compareValues(a.displayName, b.displayName) }?.toTypedArray())
            }, { error ->
                ToastUtil.showShort(context, getString(R.string.error_fetch_customers))
                // A failure shows a toast and leaves the previous rows in place, since clear runs
                // only on success.
                error.printStackTrace()
            })
            .addTo(_activity.disposables)
    }

    private val onClickCallback = object : Callback<Customer> {
        override fun onResponse(call: Call<Customer>, response: Response<Customer>) {
            // A response without a body, such as an error status, opens nothing.
            response.body()?.let {
                startActivity(Intent(context, CustomerShowActivity::class.java).putExtra("CUSTOMER", it as Serializable))
            }
        }

        override fun onFailure(call: Call<Customer>, t: Throwable) {
            // Failures are only printed.
            t.printStackTrace()
        }
    }
}
