/*
 * Lists customers and lets the user pick one. Each API result is assigned to an observable holder,
 * and its subscriber sorts the customers by display name and builds a new adapter. Two lists are
 * kept: filterList holds the full sorted set, and customerList is what the adapter shows; search
 * text refills customerList in place from filterList. Tapping a row returns that customer to the
 * caller with RESULT_OK and finishes. The toolbar's create button opens the editor with a blank
 * customer, and any return from another activity fetches the list again.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.util.ObservableVar
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class CustomerActivity : BxActivity() {

    private companion object {
        const val TAG_NAME = "name"
    }

    private lateinit var listView : ListView
    /**
     * Holds the latest fetched customers. onCreate subscribes to its observable, and both API
     * callbacks assign its value.
     */
    private val customersObservable = ObservableVar(arrayOf<Customer>())
    var adapter : SimpleListAdapter<Customer>? = null
    var searchView : SearchView? = null

    /**
     * Both lists are assigned only inside the subscriber, so they must not be read before the
     * first customer result arrives.
     */
    internal lateinit var customerList : ArrayList<Customer>
    internal lateinit var filterList : ArrayList<Customer>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Customers"
        setSupportActionBar(toolbar)
        bindVariablesToUI()

        // Two separate ArrayLists are built so that clearing customerList during search leaves
        // filterList intact for restoring. Each emission replaces the adapter through setupUI.
        customersObservable.observable.subscribe { customers ->
            filterList = ArrayList(customers.sortedBy {customer -> customer.displayName})
            customerList = ArrayList(customers.sortedBy {customer -> customer.displayName})

            setupUI(customerList)
        }.addTo(disposables)

        // Only a non-null list updates the holder; a null list leaves the current display as it
        // is.
        execute(api.getCustomers()) { res ->
            res.list?.let {customers ->
                customersObservable.value = customers
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Customers"
        toolbar.inflateMenu(R.menu.simple_search)
        toolbar.menu.findItem(R.id.create_new_button).isEnabled = true
        toolbar.menu.findItem(R.id.create_new_button).isVisible = true
        toolbar.setOnMenuItemClickListener { p0 ->
            if(p0?.itemId == R.id.action_search) {
                searchView = p0.actionView as SearchView
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    // Example: typing "an" clears customerList and keeps each customer whose
                    // lowercased display name contains "an", so "Anna" stays and "Bob" goes. A
                    // customer with a null display name never matches. An empty query puts every
                    // customer from filterList back.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        if (newText!!.isNotEmpty()) {
                            customerList.clear()
                            val search = newText.toLowerCase(Locale.getDefault())
                            filterList.forEach { customer ->
                                if (customer.displayName?.toLowerCase(Locale.getDefault())?.contains(search) == true) {
                                    customerList.add(customer)
                                }
                                adapter!!.notifyDataSetChanged()
                            }

                        } else {
                            customerList.clear()
                            customerList.addAll(filterList)
                            adapter!!.notifyDataSetChanged()
                        }
                        return true
                    }

                })
            }

            if(p0?.itemId == R.id.create_new_button) {
                // Closes the search field before opening the editor with a blank customer. The
                // request code is also sent as an extra.
                toolbar.menu.findItem(R.id.action_search).collapseActionView()
                val customer = Customer()
                Intent(this@CustomerActivity, CustomerEditActivity::class.java)
                    .putExtra("CUSTOMER", customer)
                    .putExtra("INTENT_CODE", IntentCode.CREATE_CUSTOMER)
                    .let { startActivityForResult(it, IntentCode.CREATE_CUSTOMER) }
            }
            // Returns true, so every click on this toolbar counts as handled.
            true
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Fetches customers again after any returning activity, whatever the request or result code,
     * so the list reflects what was done there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        execute(api.getCustomers()) { res ->
            res.list?.let {customers ->
                customersObservable.value = customers
            }
        }
        adapter?.notifyDataSetChanged()
    }

    private fun bindVariablesToUI() {
        listView = findViewById(R.id.location_location_list)
    }

    /**
     * Receives the same customerList instance that search later edits in place before calling
     * notifyDataSetChanged.
     */
    private fun setupUI(customerList : ArrayList<Customer>) {
        val locationAdapter = SimpleListAdapter(this, customerList, object : UIBinder<Customer> {

            // Sets an already built row to obj by walking its children and updating the one tagged
            // TAG_NAME. The childCount check stops the loop from reading index 0 of an empty
            // layout.
            override fun update(layout: LinearLayout, obj: Customer) {
                val childCount = layout.childCount
                if (childCount > 0) {
                    var i = 0
                    while (true) {
                        val where = layout.getChildAt(i)
                        if (where.tag == TAG_NAME) {
                            where as TextView
                            where.text = obj.displayName
                        }
                        i++
                        if (i >= childCount)
                            break
                    }
                }
            }

            // Creates the row's single label, tagged so update can find it. The pixel dimension is
            // divided by density because the textSize setter takes scaled units.
            override fun bind(layout: LinearLayout, obj: Customer) {
                layout.addView(TextView(this@CustomerActivity).apply {
                    text = obj.displayName
                    textSize = resources.getDimension(R.dimen.txt_lbl) / resources.displayMetrics.density
                    tag = TAG_NAME
                })
            }
        })
        adapter = locationAdapter
        listView.adapter = locationAdapter
        // The caller receives the chosen customer under the "CUSTOMER" extra.
        listView.setOnItemClickListener { parent, _, position, _ ->
            val entry = parent.getItemAtPosition(position) as Customer
            val resultIntent = Intent().putExtra("CUSTOMER", entry)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
