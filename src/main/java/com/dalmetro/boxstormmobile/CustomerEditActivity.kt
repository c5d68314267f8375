/*
 * Edits an existing customer or creates a new one. The customer and a mode code come from the
 * launching intent, and sales reps are loaded from the API. A tabbed pager shows the form pages.
 * On Save, the form views are copied back into the customer, which is then sent to the update or
 * the create endpoint. The saved customer goes back to the caller as the result. The customer must
 * be parsed from the intent before anything reads it, and Save can only be enabled once all three
 * lookup arrays are non-null.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesRep
import com.dalmetro.boxstormmobile.fragments.CustomerEditPagerAdapter
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import java.io.Serializable

class CustomerEditActivity : BxActivity() {
    /**
     * Assigned only in parseIntentExtras from the "CUSTOMER" extra; if the intent carries no
     * extras it stays unset, and reading it throws.
     */
    lateinit var customer: Customer

    /**
     * Lookup lists behind the form spinners; null means not loaded yet. Spinner position 0 means
     * no selection, so position n maps to index n-1. In this class only salesReps is assigned; the
     * other two are public and set from outside.
     */
    var salesReps: Array<SalesRep>? = null
    var parentCustomers: Array<Customer>? = null
    var paymentTerms: Array<PaymentTerm>? = null

    /**
     * Captured in onPrepareOptionsMenu; until then the menu helpers do nothing.
     */
    private var _menu: Menu? = null
    /**
     * Lets the anonymous page listener reach the activity, since `this` there is the listener.
     */
    private val _activity : CustomerEditActivity = this
    /**
     * Equal to IntentCode.EDIT_CUSTOMER selects update on Save; any other value, including 0 from
     * a missing extra or null, selects create.
     */
    private var intentCode: Int? = null

    // MARK: - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_edit)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        setTitle(getString(R.string.customer))

        // Must run first so that customer and intentCode are set before the UI or Save can use
        // them.
        parseIntentExtras()

        fetchAdditionalData()
        setupUI()
    }

    // MARK: - Support Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.customer_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        this._menu = menu

        // Runs each time the menu is prepared, so Save is switched back on here, subject to the
        // lookup-data guard.
        setOptionsMenuVisible(true)
        setOptionsMenuEnabled(true)

        return super.onPrepareOptionsMenu(menu)
    }

    private fun setOptionsMenuVisible(isVisible: Boolean) {
        this._menu?.findItem(R.id.save_customer)?.isVisible = isVisible
    }

    fun setOptionsMenuEnabled(isEnabled: Boolean) {
        // While any lookup array is null the enabled state is left as it is, so calls with false
        // are ignored too.
        if (this.salesReps != null && this.parentCustomers != null && this.paymentTerms != null) {
            this._menu?.findItem(R.id.save_customer)?.isEnabled = isEnabled
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save_customer -> {
                // Stops repeated taps from sending duplicate requests; unlockUI switches it back
                // on after the call.
                setOptionsMenuEnabled(false)
                // Copies the form into customer before it is serialized for the API.
                updateCustomerInfo()

                // update when editing, otherwise create
                if (intentCode == IntentCode.EDIT_CUSTOMER) {
                    updateCustomer(customer.prepareForAPI())
                } else {
                    createCustomer(customer.prepareForAPI())
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // MARK: - Helpers
    private fun parseIntentExtras() {
        val extras = intent.extras

        extras?.apply {
            // The result is cast to a non-null Customer, so a missing or differently typed extra
            // throws here.
            this.getSerializable("CUSTOMER").apply {
                customer = this as Customer
            }

            // getInt returns 0 when the key is absent.
            intentCode = getInt("INTENT_CODE")
        }
    }

    private fun fetchAdditionalData() {
        // Asynchronous; salesReps is filled only on success.
        execute(
            api.getSalesReps(),
            onSuccess = { it: ListTransformer<SalesRep> ->
                this.salesReps = it.list
            }
        )
    }

    private fun setupUI() {
        setupViewPager()
        findViewById<TabLayout>(R.id.customer_edit_tabs)
            .setupWithViewPager(findViewById<ViewPager>(R.id.customer_edit_view_pager))
    }

    private fun setupViewPager() {
        // The pages supply the form views that updateCustomerInfo later finds by id in the
        // activity.
        findViewById<ViewPager>(R.id.customer_edit_view_pager).adapter = CustomerEditPagerAdapter(supportFragmentManager)

        // setup custom page change listener
        findViewById<ViewPager>(R.id.customer_edit_view_pager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            // Fires on drag start, settling and idle, so the keyboard closes on any swipe between
            // tabs.
            override fun onPageScrollStateChanged(state: Int) {
                InterfaceUtil.hideKeyboard(_activity)
            }
        })
    }

    /**
     * Every view looked up here must be in the activity's hierarchy when Save is tapped. Text
     * fields are trimmed, and blank fields become empty strings.
     */
    private fun updateCustomerInfo() {
        customer.displayName = findViewById<TextInputLayout>(R.id.customer_edit_general_name).textFrom()
        customer.phone = findViewById<TextInputLayout>(R.id.customer_edit_general_phone).textFrom()
        customer.mobile = findViewById<TextInputLayout>(R.id.customer_edit_general_mobile).textFrom()
        customer.fax = findViewById<TextInputLayout>(R.id.customer_edit_general_fax).textFrom()
        customer.email = findViewById<TextInputLayout>(R.id.customer_edit_general_email).textFrom()
        customer.other = findViewById<TextInputLayout>(R.id.customer_edit_general_other).textFrom()
        customer.url = findViewById<TextInputLayout>(R.id.customer_edit_general_url).textFrom()
        customer.notes = findViewById<TextInputLayout>(R.id.customer_edit_general_notes).textFrom()

        if (findViewById<Spinner>(R.id.customer_edit_general_terms).selectedItemPosition > 0) {
            // Example: position 2 maps to paymentTerms[1].id. If the array is null, the id becomes
            // null.
            customer.paymentTermId = this.paymentTerms?.get(findViewById<Spinner>(R.id.customer_edit_general_terms).selectedItemPosition-1)?.id
        } else {
            customer.paymentTermId = null
        }

        if (findViewById<Spinner>(R.id.customer_edit_general_rep).selectedItemPosition > 0) {
            customer.representativeId = this.salesReps?.get(findViewById<Spinner>(R.id.customer_edit_general_rep).selectedItemPosition-1)?.id
        } else {
            customer.representativeId = null
        }

        if (findViewById<Spinner>(R.id.customer_edit_general_parent).selectedItemPosition > 0) {
            customer.parentCustomerId = this.parentCustomers?.get(findViewById<Spinner>(R.id.customer_edit_general_parent).selectedItemPosition-1)?.id
        } else {
            customer.parentCustomerId = null
        }

        customer.addressBillTo.street = findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_street).textFrom()
        customer.addressBillTo.city = findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_city).textFrom()
        customer.addressBillTo.state = findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_state).textFrom()
        customer.addressBillTo.postalCode = findViewById<TextInputLayout>(R.id.sales_order_edit_bill_to_zip).textFrom()
        // Until the countries have loaded the spinner is empty, and the country stays as it was.
        customer.addressBillTo.country = findViewById<Spinner>(R.id.sales_order_edit_bill_to_country).selectedItem as String? ?: customer.addressBillTo.country

        customer.useBillToAsShipTo = findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked
        customer.addressShipTo.street = findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_street).textFrom()
        customer.addressShipTo.city = findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_city).textFrom()
        customer.addressShipTo.state = findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_state).textFrom()
        customer.addressShipTo.postalCode = findViewById<TextInputLayout>(R.id.sales_order_edit_ship_to_zip).textFrom()
        // As with the bill-to country, an empty spinner keeps the previous value.
        customer.addressShipTo.country = findViewById<Spinner>(R.id.sales_order_edit_ship_to_country).selectedItem as String? ?: customer.addressShipTo.country

        // When separate ship-to data is used, its id and version are cleared, so the ship-to
        // address is sent without its stored identity.
        if (customer.useBillToAsShipTo == false) {
            customer.addressShipTo.id = null
            customer.addressShipTo.version = null
        }
    }

    /**
     * The parameter shadows the customer property. lockUI does nothing. unlockUI re-enables Save
     * unless inBackground is true. On success the returned customer is sent back as "CUSTOMER"
     * with RESULT_OK, and the activity closes.
     */
    private fun updateCustomer(customer: Customer) {
        execute(
            api.updateCustomer(customer.prepareForAPI()),
            lockUI = { },
            unlockUI = { inBackground: Boolean ->
                if (!inBackground) {
                    setOptionsMenuEnabled(true)
                }
            },
            onSuccess = { it: Customer ->
                val extras = Intent().apply {
                    putExtra("CUSTOMER", it as Serializable)
                }

                setResult(Activity.RESULT_OK, extras)
                finish()
            }
        )
    }

    /**
     * Same flow as updateCustomer but with the create endpoint; the caller gets the customer the
     * API returned.
     */
    private fun createCustomer(customer: Customer) {
        execute(
            api.createCustomer(customer.prepareForAPI()),
            lockUI = { },
            unlockUI = { inBackground: Boolean ->
                if (!inBackground) {
                    this.setOptionsMenuEnabled(true)
                }
            },
            onSuccess = { it: Customer ->
                val extras = Intent().apply {
                    putExtra("CUSTOMER", it as Serializable)
                }

                setResult(Activity.RESULT_OK, extras)
                finish()
            }
        )
    }

    /**
     * Returns the trimmed text, or an empty string when the layout has no EditText or no text.
     */
    private fun TextInputLayout.textFrom(): String {
        return this.editText?.text?.toString()?.trim() ?: ""
    }

}
