/*
 * Shows one customer's details and lets the user edit or delete that customer from the options
 * menu. onCreate reads a serialized Customer from the "CUSTOMER" intent extra into the customer
 * field, then populateUI copies its fields into the layout's views. Editing starts
 * CustomerEditActivity for a result, and a RESULT_OK reply swaps in the returned customer and
 * redraws. Deleting asks for confirmation, calls deleteCustomer through execute, and finishes with
 * RESULT_OK. The customer field must be assigned before populateUI runs.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.ui_components.IconTextView
import com.dalmetro.boxstormmobile.util.StringUtil
import com.dalmetro.boxstormmobile.util.ToastUtil

class CustomerShowActivity : BxActivity() {

    /**
     * Assigned only in parseIntentExtras and onActivityResult; every read in populateUI and the
     * menu handlers needs it set first.
     */
    private lateinit var customer: Customer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_show)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Must come before populateUI, which reads customer on its first line.
        parseIntentExtras()
        populateUI()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume rather than once, so the title is reapplied each time the screen
        // returns to the foreground, such as after the edit screen closes.
        title = getString(R.string.customer)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled edit, or any other non-OK result, leaves the shown customer unchanged.
        if (resultCode != RESULT_OK) return
        if (requestCode == IntentCode.EDIT_CUSTOMER) {
            // This matches the edit request below; if the result carries no customer, the current
            // one is kept and redrawn.
            customer = data?.getSerializableExtra("CUSTOMER") as Customer? ?: customer
            populateUI()
        }
    }

    private fun parseIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            // Reads the same "CUSTOMER" key that the edit intent writes, and casts the value to
            // Customer.
            extras.getSerializable("CUSTOMER").let { customer = it as Customer }
        }
    }

    private fun populateUI() {
        val customerShowNameTxt = findViewById<TextView>(R.id.customer_show_name)
        customerShowNameTxt.text = customer.displayName
        // if we have a parent show it
        if (customer.parentCustomer != null) {
            findViewById<TextView>(R.id.customer_show_parent).visibility = View.VISIBLE
            findViewById<TextView>(R.id.customer_show_parent).text = customer.parentCustomer?.displayName
            findViewById<TextView>(R.id.customer_show_parent).requestLayout()
        } else {
            // GONE rather than INVISIBLE, so the empty parent line takes no space.
            findViewById<TextView>(R.id.customer_show_parent).visibility = View.GONE
        }
        // if we don't have a phone show a cell phone
        findViewById<TextView>(R.id.customer_show_phone).text = if (customer.phone.isNullOrBlank()) customer.mobile else customer.phone
        findViewById<TextView>(R.id.customer_show_email).text = customer.email
        // The phone and mobile fields are set separately here, whatever the phone line above fell
        // back to.
        findViewById<IconTextView>(R.id.customer_show_general_phone).setText(customer.phone)
        findViewById<IconTextView>(R.id.customer_show_general_mobile).setText(customer.mobile)
        findViewById<IconTextView>(R.id.customer_show_general_fax).setText(customer.fax)
        // A null representative or payment term sets null text, which a TextView shows as empty.
        findViewById<TextView>(R.id.customer_show_rep).text = customer.representative?.displayName
        findViewById<TextView>(R.id.customer_show_terms).text = customer.paymentTerm?.displayName
        findViewById<TextView>(R.id.customer_show_bill_to).text = StringUtil.makeAddressBlock(customer.addressBillTo)
        findViewById<TextView>(R.id.customer_show_ship_to).text = StringUtil.makeAddressBlock(customer.addressShipTo)
        findViewById<TextView>(R.id.customer_show_other).text = customer.other
        findViewById<TextView>(R.id.customer_show_url).text =customer.url
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.customer_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Both items are shown and enabled on every prepare, whatever the customer's state.
        menu?.findItem(R.id.edit_customer)?.isVisible = true
        menu?.findItem(R.id.edit_customer)?.isEnabled = true
        menu?.findItem(R.id.delete_customer)?.isVisible = true
        menu?.findItem(R.id.delete_customer)?.isEnabled = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.edit_customer -> {
                val editIntent = Intent(this, CustomerEditActivity::class.java)
                editIntent.putExtra("CUSTOMER", customer)
                // Passes the same code as the request code, which onActivityResult checks to pick
                // up the edited customer.
                editIntent.putExtra("INTENT_CODE", IntentCode.EDIT_CUSTOMER)
                startActivityForResult(editIntent, IntentCode.EDIT_CUSTOMER)
                true
            }
            R.id.delete_customer -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Are you sure?")
                // The API call is made only after the user confirms. A customer with no id gets a
                // toast instead, so the !! below runs only on a non-null id.
                builder.setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
                    if (customer.id != null) execute(api.deleteCustomer(customer.id!!)) {
                        // Sends RESULT_OK to the activity that started this one for a result, then
                        // closes this screen.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else ToastUtil.showShort(applicationContext, "Couldn't do it")
                }
                // The cancel button has no action of its own, so it only closes the dialog.
                builder.setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
                builder.create().show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
