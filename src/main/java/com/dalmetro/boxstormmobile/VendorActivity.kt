/*
 * Lists vendors sorted by name, filters them from a toolbar search, and returns the tapped vendor
 * to the caller. A fetch through api.getVendors() writes to vendorsObservable. Each value it emits
 * rebuilds two sorted lists and a fresh adapter. filterList keeps the full set, while vendorList
 * is the adapter's backing list, which the search changes in place. The create button opens
 * VendorEditActivity, and any result that comes back triggers a new fetch, which rebuilds the list
 * again.
 */
package com.dalmetro.boxstormmobile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.util.ObservableVar

import io.reactivex.rxkotlin.addTo

import java.util.Locale

class VendorActivity : BxActivity() {

    private lateinit var listView: ListView

    lateinit var vendorList: ArrayList<Vendor>
    lateinit var filterList: ArrayList<Vendor>
    /**
     * The starting value is empty, so the list stays blank until the first fetch succeeds.
     */
    private var vendorsObservable = ObservableVar<Array<Vendor>>(arrayOf())

    var adapter: SimpleListAdapter<Vendor>? = null
    var searchView: SearchView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout
        setContentView(R.layout.activity_location)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Vendors"
        setSupportActionBar(toolbar)

        // Bind variables & elements to layout
        bindVariablesToUI()

        vendorsObservable.observable.subscribe { list ->
            filterList = list.sortedWith(compareBy { it.displayName }).toCollection(ArrayList())
            // compareBy sorts vendors with a null displayName first. This is a separate copy, so
            // the search can clear it without losing filterList.
            vendorList = list.sortedWith(compareBy { it.displayName }).toCollection(ArrayList())
            setupUI(vendorList)
        }.addTo(disposables)

        // A response with a null list changes nothing, and the old vendors stay on screen.
        execute(api.getVendors()) { res ->
            res.list?.let { list -> vendorsObservable.value = list }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Vendors"
        // The menu is inflated into the toolbar's own menu, not into the menu argument, and clicks
        // are handled by the toolbar listener below.
        toolbar.inflateMenu(R.menu.simple_search)
        toolbar.menu.findItem(R.id.create_new_button).isEnabled = true
        toolbar.menu.findItem(R.id.create_new_button).isVisible = true
        toolbar.setOnMenuItemClickListener { item ->
            if (item?.itemId == R.id.action_search) {
                searchView = item.actionView as SearchView
                // The query listener is attached again each time the search item is clicked.
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?): Boolean {
                        // The match is a case-insensitive substring. For example, "ac" keeps
                        // "Acme" and "Pacific". Vendors with a null displayName never match.
                        if (newText!!.isNotEmpty()) {
                            vendorList.clear()
                            val search = newText.lowercase(Locale.getDefault())
                            for (vendor in filterList) {
                                if (vendor.displayName?.lowercase(Locale.getDefault())?.contains(search) == true) {
                                    vendorList.add(vendor)
                                }
                                adapter!!.notifyDataSetChanged()
                            }
                        } else {
                            // An empty query puts every vendor back, copied from the untouched
                            // filterList.
                            vendorList.clear()
                            vendorList.addAll(filterList)
                            adapter!!.notifyDataSetChanged()
                        }
                        return true
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }
                })
            } else if (item?.itemId == R.id.create_new_button) {
                toolbar.menu.findItem(R.id.action_search).collapseActionView()
                val vendor = Vendor()
                val intent = Intent(this@VendorActivity, VendorEditActivity::class.java)
                intent.putExtra("VENDOR", vendor)
                // CREATE_VENDOR is sent both as the request code and as an extra.
                intent.putExtra("INTENT_CODE", IntentCode.CREATE_VENDOR)
                startActivityForResult(intent, IntentCode.CREATE_VENDOR)
            }
            true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is fetched again whatever the request or result code was, so changes made in
        // the editor show up.
        execute(api.getVendors()) { res ->
            res.list?.let { list -> vendorsObservable.value = list }
        }
        adapter?.notifyDataSetChanged()
    }

    private fun bindVariablesToUI() {
        listView = findViewById(R.id.location_location_list)
    }

    /**
     * A new adapter is built on each emission, and it wraps the very list object that the search
     * filter mutates.
     */
    private fun setupUI(vendorList: ArrayList<Vendor>) {
        var adapter = SimpleListAdapter<Vendor>(this, vendorList, object : UIBinder<Vendor> {
            override fun update(layout: LinearLayout, obj: Vendor) {
                for (i in 0 until layout.childCount) {
                    val v = layout.getChildAt(i)
                    when (v.tag) {
                        TAG_NAME -> (v as TextView).text = obj.displayName
                    }
                }
            }

            // bind creates the name view once for each row layout, and update later finds that
            // view by its TAG_NAME tag.
            override fun bind(layout: LinearLayout, obj: Vendor) {
                TextView(this@VendorActivity).apply {
                    text = obj.displayName
                    // textSize is read as sp, so pixels are divided by density. For example, a
                    // 16dp dimension at density 2 gives 32px / 2 = 16.
                    textSize = resources.getDimension(R.dimen.txt_lbl) / resources.displayMetrics.density
                    tag = TAG_NAME
                    layout.addView(this)
                }
            }
        })
        this.adapter = adapter
        listView.adapter = adapter
        // A tap returns that vendor as the "VENDOR" extra with RESULT_OK, so this screen works as
        // a picker for its caller.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val vendor: Vendor = parent.getItemAtPosition(position) as Vendor
            val returnIntent = Intent().putExtra("VENDOR", vendor)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    private companion object {
        const val TAG_NAME = "name"
    }
}
