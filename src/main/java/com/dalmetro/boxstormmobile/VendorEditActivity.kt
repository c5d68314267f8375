/*
 * Edits the vendor passed in the intent, across tabbed pages from VendorEditPagerAdapter. Save
 * copies the form views into that vendor with updateVendorInfo, then sends an update or a create
 * depending on intentCode. Success returns the server's vendor and finishes the screen; failure
 * re-enables Save. setOptionsMenuEnabled only touches Save once paymentTerms is set, and the term
 * spinner's positions are read against that array.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.fragments.VendorEditPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.melravex.interfaceutil.InterfaceUtil
import java.io.Serializable

/**
 * Creates a vendor (INTENT_CODE 801) or edits one (802). The saved vendor comes back under "VENDOR".
 */
class VendorEditActivity : BxActivity() {
    /**
     * Edited in place: updateVendorInfo overwrites its fields just before each save.
     */
    lateinit var vendor: Vendor

    /**
     * The term spinner's entries, offset by one for its blank first entry; while this is null,
     * setOptionsMenuEnabled changes nothing.
     */
    var paymentTerms: Array<PaymentTerm>? = null

    /**
     * Kept from onPrepareOptionsMenu so Save can be toggled later, outside the menu callbacks.
     */
    private var _menu: Menu? = null
    private var intentCode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_edit)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        title = getString(R.string.vendor)

        // The VENDOR extra is required; without it this cast throws.
        vendor = intent.getSerializableExtra("VENDOR") as Vendor
        // Without an INTENT_CODE extra, the screen creates a new vendor.
        intentCode = intent.getIntExtra("INTENT_CODE", IntentCode.CREATE_VENDOR)

        val viewPager = findViewById<ViewPager>(R.id.vendor_edit_view_pager)
        viewPager.adapter = VendorEditPagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Any change in the pager's scroll state hides the keyboard.
            override fun onPageScrollStateChanged(state: Int) = InterfaceUtil.hideKeyboard(this@VendorEditActivity)
        })
        findViewById<TabLayout>(R.id.vendor_edit_tabs).setupWithViewPager(viewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.vendor_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        _menu = menu
        menu.findItem(R.id.save_vendor)?.isVisible = true
        // Each menu preparation re-enables Save, once paymentTerms is set.
        setOptionsMenuEnabled(true)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Save stays as it is until the payment terms have loaded.
     */
    fun setOptionsMenuEnabled(isEnabled: Boolean) {
        if (paymentTerms != null) {
            _menu?.findItem(R.id.save_vendor)?.isEnabled = isEnabled
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.save_vendor) return super.onOptionsItemSelected(item)
        // Disabled so a second tap cannot send the vendor again while the request runs.
        setOptionsMenuEnabled(false)
        updateVendorInfo()
        // Only EDIT_VENDOR updates; any other code creates. The lambda that receives the success
        // flag re-enables Save only on failure, since success finishes the screen.
        execute(if (intentCode == IntentCode.EDIT_VENDOR) api.updateVendor(vendor) else api.createVendor(vendor), { }, { successful ->
            if (!successful) setOptionsMenuEnabled(true)
        }, { saved: Vendor ->
            setResult(Activity.RESULT_OK, Intent().putExtra("VENDOR", saved as Serializable))
            finish()
        })
        return true
    }

    private fun updateVendorInfo() {
        // textFrom returns an empty string for an empty field, so blank fields are stored as ""
        // rather than null.
        vendor.displayName = findViewById<TextInputLayout>(R.id.vendor_edit_general_name).textFrom()
        vendor.taxIdentifier = findViewById<TextInputLayout>(R.id.vendor_edit_general_tax_identifier).textFrom()
        vendor.acctNum = findViewById<TextInputLayout>(R.id.vendor_edit_general_account_number).textFrom()
        vendor.onlyShowVendorItemsOnPo = findViewById<CheckBox>(R.id.vendor_edit_general_vendorItemsOnPo).isChecked
        vendor.phone = findViewById<TextInputLayout>(R.id.vendor_edit_general_phone).textFrom()
        vendor.mobile = findViewById<TextInputLayout>(R.id.vendor_edit_general_mobile).textFrom()
        vendor.fax = findViewById<TextInputLayout>(R.id.vendor_edit_general_fax).textFrom()
        vendor.email = findViewById<TextInputLayout>(R.id.vendor_edit_general_email).textFrom()
        vendor.other = findViewById<TextInputLayout>(R.id.vendor_edit_general_other).textFrom()
        vendor.url = findViewById<TextInputLayout>(R.id.vendor_edit_general_url).textFrom()
        vendor.notes = findViewById<TextInputLayout>(R.id.vendor_edit_general_notes).textFrom()

        // Position 0 is the blank entry, so position 3 picks paymentTerms[2].
        val termPosition = findViewById<Spinner>(R.id.vendor_edit_general_terms).selectedItemPosition
        vendor.paymentTerm = if (termPosition > 0) paymentTerms?.get(termPosition - 1) else null
        // The id follows the picked term, so choosing the blank entry clears both.
        vendor.paymentTermId = vendor.paymentTerm?.id

        vendor.address.street = findViewById<TextInputLayout>(R.id.purchase_order_edit_address_street).textFrom()
        vendor.address.city = findViewById<TextInputLayout>(R.id.purchase_order_edit_address_city).textFrom()
        vendor.address.state = findViewById<TextInputLayout>(R.id.purchase_order_edit_address_state).textFrom()
        vendor.address.postalCode = findViewById<TextInputLayout>(R.id.purchase_order_edit_address_zip).textFrom()
        // With nothing selected, the previous country is kept.
        vendor.address.country = findViewById<Spinner>(R.id.purchase_order_edit_address_country).selectedItem as String? ?: vendor.address.country
    }

    private fun TextInputLayout.textFrom(): String {
        // Trimmed; a layout without an EditText gives "".
        return this.editText?.text?.toString()?.trim() ?: ""
    }
}
