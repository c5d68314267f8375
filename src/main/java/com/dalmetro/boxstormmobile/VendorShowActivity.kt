/*
 * Shows one vendor's details, read from the launching intent's "VENDOR" extra, and offers edit and
 * delete from the options menu. onCreate stores the vendor before populateUI copies its fields
 * into the layout's views. Edit opens VendorEditActivity for a result: on RESULT_OK any returned
 * vendor replaces the stored one and the views are refilled. Delete asks for confirmation, sends
 * the request through the API, then reports RESULT_OK to the caller and finishes.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.ui_components.IconTextView
import com.dalmetro.boxstormmobile.util.StringUtil
import com.dalmetro.boxstormmobile.util.ToastUtil

class VendorShowActivity : BxActivity() {
    /**
     * lateinit: set by parseIntentExtras and replaced after a successful edit. Reading it before
     * it is set throws.
     */
    private lateinit var vendor: Vendor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_show)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Order matters: populateUI reads vendor, so it must run after parseIntentExtras. If the
        // intent has no extras, vendor stays unset and populateUI throws.
        this.parseIntentExtras()
        this.populateUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the edit screen, so the title is set
        // again each time.
        setTitle(getString(R.string.vendor))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // EDIT_VENDOR is the request code passed when starting the edit screen below; results
            // for any other request are ignored.
            if (requestCode == IntentCode.EDIT_VENDOR) {
                (data?.getSerializableExtra("VENDOR") as Vendor?)?.also {
                    this.vendor = it
                }
                // Runs even when no vendor came back. In that case the views are redrawn from the
                // vendor already held.
                this.populateUI()
            }

        }
    }

    private fun parseIntentExtras() {
        intent.extras?.also {
            // The cast is non-null, so an extras bundle without a Vendor under "VENDOR" throws
            // here.
            this.vendor = (it.getSerializable("VENDOR") as Vendor)
        }
    }

    private fun populateUI() {
        findViewById<TextView>(R.id.vendor_show_name).text = this.vendor.displayName
        // The headline number falls back to mobile when phone is null, empty or only whitespace.
        // For example, phone "" with a mobile set shows the mobile here, while the general phone
        // row below still gets the blank phone.
        findViewById<TextView>(R.id.vendor_show_phone).text = if (this.vendor.phone.isNullOrBlank()) {
            this.vendor.mobile
        }
        else {
            this.vendor.phone
        }
        findViewById<TextView>(R.id.vendor_show_email).text = this.vendor.email
        findViewById<IconTextView>(R.id.vendor_show_general_phone).setText(this.vendor.phone)
        findViewById<IconTextView>(R.id.vendor_show_general_mobile).setText(this.vendor.mobile)
        findViewById<IconTextView>(R.id.vendor_show_general_fax).setText(this.vendor.fax)
        findViewById<TextView>(R.id.vendor_show_account_number).text = this.vendor.acctNum
        // With no payment term, the safe call sets the text to null.
        findViewById<TextView>(R.id.vendor_show_terms).text = this.vendor.paymentTerm?.displayName
        // onlyShowVendorItemsOnPo is nullable; null is shown as unchecked.
        findViewById<CheckBox>(R.id.vendor_show_vendorItemsOnPo).isChecked = this.vendor.onlyShowVendorItemsOnPo == true
        findViewById<TextView>(R.id.vendor_show_address).text = StringUtil.makeAddressBlock(this.vendor.address)
        findViewById<TextView>(R.id.vendor_show_tax_identifier).text = this.vendor.taxIdentifier
        findViewById<TextView>(R.id.vendor_show_notes).text = this.vendor.notes
        findViewById<TextView>(R.id.vendor_show_other).text = this.vendor.other
        findViewById<TextView>(R.id.vendor_show_url).text = this.vendor.url
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.vendor_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val deleteButton = menu?.findItem(R.id.delete_vendor)
        val editButton = menu?.findItem(R.id.edit_vendor)

        // Both items are shown and enabled whatever the vendor's state. If menu is null, these
        // calls are skipped.
        editButton?.isVisible = true
        editButton?.isEnabled = true

        deleteButton?.isVisible = true
        deleteButton?.isEnabled = true

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.edit_vendor -> {
                val intent = Intent(this, VendorEditActivity::class.java)
                intent.putExtra("VENDOR", this.vendor)
                // The request code also travels as an extra, so the edit screen can read it.
                intent.putExtra("INTENT_CODE", IntentCode.EDIT_VENDOR)
                // The same code is checked in onActivityResult to pick up the edited vendor.
                startActivityForResult(intent, IntentCode.EDIT_VENDOR)
                true
            }
            R.id.delete_vendor -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Are you sure?")
                builder.setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
                    val id = vendor.id;
                    if (id != null) {
                        // The delete request is only sent when an id exists. Its callback marks
                        // the result OK and closes this screen.
                        this.execute(this.api.deleteVendor(id)) { _ ->
                            this.setResult(Activity.RESULT_OK)
                            this.finish()
                        }
                    }
                    else {
                        // A vendor without an id gets only a short toast; no request is made and
                        // the screen stays open.
                        ToastUtil.showShort(this.applicationContext, "Couldn't do it")
                    }
                }
                // Cancel only dismisses the dialog.
                builder.setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
                builder.create().show()
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
