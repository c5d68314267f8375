/*
 * Runs the fulfillment flow for one sales order. It reads the order ID and line items from the
 * launching intent, then shows an overview fragment in a shared content frame. Tracked-item
 * fragments are later swapped into that frame by index. The options menu shows either Next or
 * Finish, depending on whether any unfulfilled line item needs tracking. saveFulfillment sends the
 * accumulated fulfillment through the API and closes the screen with RESULT_OK.
 */
package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.dalmetro.boxstormmobile.adapters.FulfillmentItemAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.SalesOrderItemStatus
import com.dalmetro.boxstormmobile.dalmetro_objects.Fulfillment
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem

class FulfillmentActivity: BxActivity() {
    private lateinit var menuItemNext: MenuItem
    private lateinit var menuItemFinish: MenuItem

    var salesOrderID: Int? = null
    /**
     * Set only when the intent has extras; hasTracking reads it while the menu is prepared, so
     * reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var salesOrderLineItems: Array<SalesOrderLineItem>

    lateinit var adapter: FulfillmentItemAdapter

    /**
     * gotoTrackedItemFragment indexes straight into this list, so an index outside its size throws
     * IndexOutOfBoundsException.
     */
    var trackingFragments = ArrayList<FulfillmentTrackedItemFragment>()
    val orderLineToTracking = ArrayList<Int>()

    var fulfillment: Fulfillment = Fulfillment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fulfillment)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = "Fulfill"
        // Must run before the menu is prepared, since hasTracking iterates the line items this
        // fills.
        parseIntentExtras()

        val fragment = FulfillmentOverviewFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        // Replacing rather than adding keeps one fragment in the frame, tagged with its class
        // name.
        transaction.replace(R.id.fulfillment_content_frame, fragment, fragment.javaClass.toString())
        transaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.fulfillment_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null){
            // Both items are cached here; calling showMenuItemNext or showMenuItemFinish before
            // the first menu preparation fails on the uninitialized fields.
            menuItemFinish = menu.findItem(R.id.fulfillment_menu_finish)
            menuItemNext = menu.findItem(R.id.fulfillment_menu_next)

            // Example: one tracked item already FULFILLED plus one untracked item gives false, so
            // only Finish shows.
            if (hasTracking())
                showMenuItemNext()
            else
                showMenuItemFinish()
        }

        return super.onPrepareOptionsMenu(menu)
    }

    fun showMenuItemNext(){
        setMenuItem(menuItemNext, true)
        setMenuItem(menuItemFinish, false)
    }

    fun showMenuItemFinish(){
        setMenuItem(menuItemNext, false)
        setMenuItem(menuItemFinish, true)
    }
    
    private fun setMenuItem(m: MenuItem?, enabled: Boolean){
        // Visibility and enabled state always change together.
        m?.let{
            m.isEnabled = enabled
            m.isVisible = enabled
        }
    }


    // True when any line item still to fulfil uses tracking
    private fun hasTracking(): Boolean{
        for( soli in salesOrderLineItems){
            soli.item?.let{
                // Line items with a null item are skipped.
                if(soli.item!!.hasTracking && soli.salesOrderItemStatus != SalesOrderItemStatus.FULFILLED)
                    return true
            }
        }

        return false
    }

    private fun parseIntentExtras(){
        val bundle = intent.extras

        bundle?.let{
            salesOrderID = bundle.getSerializable("SALES_ORDER_ID") as Int
            salesOrderLineItems = bundle.getSerializable("SALES_ORDER_LINE_ITEM_LIST") as Array<SalesOrderLineItem>
        }
    }



    fun gotoTrackedItemFragment(index: Int){
        val fragment = trackingFragments[index]
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fulfillment_content_frame, fragment, fragment.javaClass.toString())
        transaction.commit()
    }


    fun saveFulfillment(){

        // The result is set and the activity finishes only inside the block passed to execute.
        execute(api.createFulfillment(fulfillment)) {
            setResult(RESULT_OK)
            finish()
        }

    }
}
