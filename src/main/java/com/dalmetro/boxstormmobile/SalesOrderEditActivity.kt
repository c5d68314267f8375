/*
 * Lets the user create a new sales order or edit an existing one, taking the order and an IS_NEW
 * flag from the launching intent. The order is shown in a tabbed pager only after the locations
 * request returns, because the pager adapter needs them. Fragments change the shared salesOrder
 * instance directly and queue deletions through the public helpers. Saving either creates or
 * updates the order through the API, then returns the server's copy to the caller under
 * "SALES_ORDER" and finishes.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.SalesOrderPUTBody
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesRep
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.exceptions.MissingInformationException
import com.dalmetro.boxstormmobile.fragments.SalesOrderEditPagerAdapter
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.tabs.TabLayout

class SalesOrderEditActivity : BxActivity() {
    /**
     * Kept so the anonymous page listener below can pass the activity, since `this` inside that
     * object is the listener.
     */
    private val mActivity = this

    lateinit var salesOrder: SalesOrder
    /**
     * Stays true only when the intent has no extras; otherwise Bundle.getBoolean sets it, giving
     * false if "IS_NEW" is missing.
     */
    var isNew = true
    lateinit var locations : Array<Location>
    /**
     * Line item ids the user deleted, held until save, when each matching item is flagged deleted;
     * until then lineItemAt hides them.
     */
    var lineItemIDsToDelete = ArrayList<Int>()
    /**
     * Set only when the sales reps request succeeds, so it is uninitialized until that callback
     * has run.
     */
    lateinit var salesReps: Array<SalesRep>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setupUI, which reads salesOrder, so the intent must carry "SALES_ORDER".
        parseIntentExtras()
        setContentView(R.layout.activity_sales_order_edit)
        // Set up of toolbar
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        title = "Sales Order"

        // A null list becomes an empty array, so the pager is still built with no locations.
        execute(api.getLocations(), onSuccess = {
            response ->
            this.locations = response.list ?: emptyArray()
            setupUI()
        })

        execute(api.getSalesReps(), onSuccess = {
            response ->
            this.salesReps = response.list ?: emptyArray()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Save is the only action this screen shows; the rest of the shared menu is hidden.
        menu?.findItem(R.id.action_save)?.isVisible = true
        menu?.findItem(R.id.action_next)?.isVisible = false
        menu?.findItem(R.id.action_new_item)?.isVisible = false
        menu?.findItem(R.id.action_clear)?.isVisible = false
        menu?.findItem(R.id.action_item_edit)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Need to take away view focus from ETs
        findViewById<TabLayout>(R.id.sales_order_edit_tabs).requestFocus()
        when (menuItem.itemId) {
            R.id.action_save -> {
                // Disabled to block repeat submits, and enabled again only on a failed call or a
                // MissingInformationException.
                menuItem.isEnabled = false
                if (isNew) {
                    // Attempt to create new SalesOrder
                    try {
                        // An empty or "None" PO number is sent as no PO number
                        if (salesOrder.customerPONumber == "None" || salesOrder.customerPONumber == "") {
                            salesOrder.customerPONumber = null
                        }
                        Log.d("SalesOrderEditActivity", "Attempting to create new Sales Order")
                        // prepareForAPI can throw MissingInformationException before any request
                        // is sent, which the catch below reports as a toast.
                        execute(api.createSalesOrder(salesOrder.prepareForAPI()),
                            lockUI = { },
                            unlockUI = { success ->
                                if (!success){
                                    menuItem.isEnabled = true
                                }
                            }) { salesOrder: SalesOrder ->
                            val intent = Intent().putExtra("SALES_ORDER", salesOrder)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    } catch (e: MissingInformationException) {
                        ToastUtil.showShort(this, e.message)
                        menuItem.isEnabled = true
                    }
                } else {
                    // Attempt to edit the SalesOrder
                    for (i in lineItemIDsToDelete) {
                        // Ids that match no item are skipped, and a repeated id just sets the same
                        // flag again.
                        salesOrder.salesOrderItemList?.firstOrNull { it.id == i }?.deleted = true
                    }
                    // Same normalization as the create path: an empty or "None" PO number is sent
                    // as null.
                    if (salesOrder.customerPONumber == "None" || salesOrder.customerPONumber == "") {
                        salesOrder.customerPONumber = null
                    }
                    val putBody = SalesOrderPUTBody(salesOrder)
                    Log.d("SalesOrderEditActivity", "Attempting to edit existing Sales Order id:" + salesOrder.id)
                    execute(api.updateSalesOrder(putBody),
                        lockUI = { },
                        unlockUI = { success ->
                            if (!success){
                                menuItem.isEnabled = true
                            }
                        }) { salesOrder: SalesOrder ->
                        // Done
                        salesOrder.salesOrderItemList?.apply {
                            // Sorts the returned items by lineNumber so the caller gets them in
                            // order, e.g. line numbers 3, 1, 2 come back as 1, 2, 3; compareValues
                            // puts null line numbers first.
                            if (this.size > 1) {
                                this.sortWith(comparator = object : Comparator<SalesOrderLineItem> {
                                    override fun compare(o1: SalesOrderLineItem, o2: SalesOrderLineItem): Int {
                                        return compareValues(o1.lineNumber, o2.lineNumber)
                                    }
                                })
                            }
                        }
                        val intent = Intent().putExtra("SALES_ORDER", salesOrder)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
        return true
    }

    /**
     * Cancelled or failed results from child screens are dropped here and never reach the base
     * class or fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results are passed on
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupUI() {
        setupViewPager()
        val tabs: TabLayout = findViewById(R.id.sales_order_edit_tabs)
        tabs.setupWithViewPager(findViewById(R.id.sales_order_edit_view_pager))
    }

    private fun setupViewPager() {
        val fragmentManager : FragmentManager = supportFragmentManager
        // The adapter gets this same salesOrder instance, so edits made in the tabs are what save
        // sends.
        val adapter: SalesOrderEditPagerAdapter = SalesOrderEditPagerAdapter(fragmentManager, salesOrder, this.locations)
        findViewById<ViewPager>(R.id.sales_order_edit_view_pager).adapter = adapter

        findViewById<ViewPager>(R.id.sales_order_edit_view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Fires on every scroll state change, so the keyboard closes as soon as a swipe
            // between tabs starts.
            override fun onPageScrollStateChanged(state: Int) {
                // Hides the keyboard for editted fragment
                InterfaceUtil.hideKeyboard(mActivity)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // No-op
            }

            override fun onPageSelected(p0: Int) {
                // No-op
            }

        })
    }

    private fun parseIntentExtras() {
        // Get extras from bundle
        val extras = intent.extras
        if (extras != null) {
            // Get sales order
            salesOrder = extras.getSerializable("SALES_ORDER") as SalesOrder
            // Sorting by lineNumber at load keeps list positions in line-number order for the
            // tabs.
            salesOrder.salesOrderItemList?.apply {
                if (this.size > 1) {
                    this.sortWith(comparator = object : Comparator<SalesOrderLineItem> {
                        override fun compare(o1: SalesOrderLineItem, o2: SalesOrderLineItem): Int {
                            return compareValues(o1.lineNumber, o2.lineNumber)
                        }
                    })
                }
            }

            isNew = extras.getBoolean("IS_NEW")
        }
    }

    /**
     * Does not remove the item: it stays in the list but is hidden by lineItemAt and flagged
     * deleted on save.
     */
    fun deleteLineItemById(id: Int) {
        this.lineItemIDsToDelete.add(id)
    }

    /**
     * The position counts only visible items, e.g. with ids 5, 7 and null and 5 queued for
     * deletion, position 0 removes the item with id 7.
     */
    fun deleteLineItemByIndex(position: Int) {
        // Removes the item locally with no delete flag sent; position must be a valid index.
        salesOrder.salesOrderItemList?.remove(lineItemAt(position))
    }

    /**
     * The order's line at this position of the item list, which leaves out the lines deleted so far.
     */
    fun lineItemAt(position: Int) = salesOrder.salesOrderItemList!!.filter { it.id == null || it.id !in lineItemIDsToDelete }[position]

}
