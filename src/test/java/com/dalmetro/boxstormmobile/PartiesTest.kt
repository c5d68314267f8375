/*
 * Drives the customer and vendor screens end to end under Robolectric, against the server reached
 * through the inherited api. Each test seeds parties straight through api, opens a screen with
 * launch or from the home drawer, acts on its views, and then checks both what the screen shows
 * and what the server stored. Editors are entered through returnFrom, whose block works in the
 * activity the caller started before control comes back to the caller. The fill helpers end by
 * tapping save, so they are always the last step inside such a block. Every test calls signIn
 * before its first api call or screen.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.dalmetro_objects.Address
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.fragments.CustomerFragment
import com.dalmetro.boxstormmobile.fragments.VendorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.Serializable

class PartiesTest : AppTest() {
    /**
     * Selects the module's drawer entry and returns only once content_frame holds a
     * CustomerFragment or VendorFragment, so callers can look up the list views straight away.
     * Because the check accepts either fragment, the same helper serves both Module.CUSTOMERS and
     * Module.VENDORS.
     */
    private fun open(module: Module): HomeActivity {
        val home = launch(HomeActivity::class.java).get()
        home.drawer.setSelection(home.drawer.getDrawerItem(module), true)
        waitFor("${module.name}") { home.supportFragmentManager.findFragmentById(R.id.content_frame).let { it is CustomerFragment || it is VendorFragment } }
        return home
    }

    /**
     * Creates the customer on the server synchronously and returns the server's copy, which
     * carries the assigned id. edit runs after displayName is set, so it can add fields but could
     * also overwrite the name. The !! makes a missing response body fail the test at once.
     */
    private fun customer(name: String, edit: Customer.() -> Unit = {}) = api.createCustomer(Customer().apply { displayName = name; edit() }).execute().body()!!

    /**
     * Same as customer, for vendors, returning the server's copy with its id.
     */
    private fun vendor(name: String, edit: Vendor.() -> Unit = {}) = api.createVendor(Vendor().apply { displayName = name; edit() }).execute().body()!!

    /**
     * performIdentifierAction runs the toolbar item's handler directly. Idling the main looper
     * then runs whatever that handler posted, so the next step sees its effect.
     */
    private fun Activity.toolbarAction(action: Int) {
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(action, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Fills the customer editor's tabs and saves.
     */
    private fun fillCustomer(editor: CustomerEditActivity, name: String) {
        // The terms spinner needs more than one entry before setSelection(3) means anything, and
        // the country spinner needs its adapter; both are filled after the editor opens. The elvis
        // binds tighter than >, so a missing spinner or adapter counts as 0 and the wait goes on.
        waitFor("the lists") { editor.findViewById<Spinner>(R.id.customer_edit_general_terms)?.adapter?.count ?: 0 > 1 &&
            editor.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)?.adapter != null }
        editor.type(R.id.customer_edit_general_name, name)
        editor.type(R.id.customer_edit_general_email, "orders@example.com")
        editor.type(R.id.customer_edit_general_phone, "555-0199")
        // The picker test reads index 3 of the terms list back as Net 30. Ship-to is never touched
        // here, and that test expects it to come back holding the typed bill-to street.
        editor.findViewById<Spinner>(R.id.customer_edit_general_terms).setSelection(3)
        editor.findViewById<Spinner>(R.id.customer_edit_general_rep).setSelection(1)
        editor.type(R.id.sales_order_edit_bill_to_street, "5 Elm St")
        editor.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country).setSelection(2)
        // Saving is the last step, so the editor's result goes back to whichever screen started
        // it.
        shadowOf(editor).clickMenuItem(R.id.save_customer)
    }

    @Test
    fun theCustomerListSearchesRefreshesOpensAndMakesCustomers() {
        signIn()
        paidPlan()
        customer("Ann's Antiques") { email = "ann@example.com" }
        customer("Bob's Bikes") { phone = "555-0102" }
        val home = open(Module.CUSTOMERS)
        val list = home.findViewById<RecyclerView>(R.id.customers_customer_list)
        waitFor("the customers") { list.adapter!!.itemCount == 2 }
        // Each row joins the name, the Sales Rep label with no rep name (hence the double space),
        // and the one contact field that was set.
        assertEquals(listOf("Ann's Antiques Sales Rep:  ann@example.com", "Bob's Bikes Sales Rep:  555-0102"), list.rowTexts())
        home.type(R.id.customers_search_input, "bob")
        waitFor("the search") { list.adapter!!.itemCount == 1 }
        // This customer is made after the search, so only a refresh can show it. It also matches
        // "bob", so the filtered list grows from 1 to 2.
        customer("Bobby's Boats")
        home.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.customers_refresh_container).let {
            it.isRefreshing = true
            // The refresh listener is held in SwipeRefreshLayout's private mListener field. It is
            // read by reflection and called directly instead of simulating a swipe, after
            // isRefreshing is set as a pull would set it.
            val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(it) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        waitFor("the refreshed list") { list.adapter!!.itemCount == 2 }

        // Row 0 of the filtered list is Bob's Bikes. Customers open through a plain startActivity,
        // so the test peeks the started-activity queue rather than the for-result queue the vendor
        // list uses.
        list.clickRow(0)
        waitFor("the customer") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("Bob's Bikes", (nextStarted()!!.getSerializableExtra("CUSTOMER") as Customer).displayName)

        shadowOf(home).clickMenuItem(R.id.new_customer)
        // After the save, the home screen opens the new customer's show screen; nextStarted
        // returns that intent.
        returnFrom(home, CustomerEditActivity::class.java) { fillCustomer(it as CustomerEditActivity, "Cleo's Cafe") }
        val shown = nextStarted()!!
        assertEquals(CustomerShowActivity::class.java.name, shown.component!!.className)
        assertEquals("Cleo's Cafe", (shown.getSerializableExtra("CUSTOMER") as Customer).displayName)
    }

    @Test
    fun aCustomerIsShownEditedAndDeleted() {
        signIn()
        val parent = customer("Head Office")
        // The show screen prints terms.first() as Due on Receipt, which is asserted below.
        val terms = api.getPaymentTerms().execute().body()!!.list!!
        val ann = customer("Ann's Antiques") {
            mobile = "555-0150"; parentCustomerId = parent.id; paymentTermId = terms.first().id
            // Narnia is not in the app's country list. That lets the editor check below see the
            // Unknown fallback, while the stored bill-to street must survive the save.
            addressBillTo = Address().apply { street = "1 Main St"; city = "Halifax"; state = "NS"; postalCode = "B3H"; country = "Narnia" }
        }
        // The cast selects the Serializable overload of putExtra, under the CUSTOMER key that the
        // show screen reads.
        val show = launch(CustomerShowActivity::class.java, Intent(context, CustomerShowActivity::class.java).putExtra("CUSTOMER", ann as Serializable)).get()
        assertEquals("Ann's Antiques", show.text(R.id.customer_show_name))
        assertEquals("Head Office", show.text(R.id.customer_show_parent))
        assertEquals("555-0150", show.text(R.id.customer_show_phone))
        assertEquals("Due on Receipt", show.text(R.id.customer_show_terms))
        // No ship-to address was given, so this guards against an empty address printing as the
        // word null.
        assertFalse(show.text(R.id.customer_show_ship_to).contains("null"))

        shadowOf(show).clickMenuItem(R.id.edit_customer)
        // The wait holds until the terms spinner shows the customer's saved term, so the form has
        // been filled from the customer and not merely built.
        returnFrom(show, CustomerEditActivity::class.java) { editor ->
            waitFor("the form") { editor.findViewById<Spinner>(R.id.customer_edit_general_terms)?.selectedItem == "Due on Receipt" &&
                editor.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country)?.adapter != null }
            assertEquals("Unknown", editor.findViewById<Spinner>(R.id.sales_order_edit_bill_to_country).selectedItem)
            // Index 0 of both terms and parent is the empty choice. The server copy then has a
            // null term and a null parent id, and the show screen hides its parent row.
            editor.findViewById<Spinner>(R.id.customer_edit_general_terms).setSelection(0)
            editor.findViewById<Spinner>(R.id.customer_edit_general_parent).setSelection(0)
            editor.type(R.id.customer_edit_general_other, "Closed Mondays")
            // The ship-to switch and street are on the pager's second page, so the pager moves
            // there before they are touched. Turning the switch off is what lets the typed street
            // be saved as ship-to.
            editor.findViewById<androidx.viewpager.widget.ViewPager>(R.id.customer_edit_view_pager).currentItem = 1
            editor.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked = false
            editor.type(R.id.sales_order_edit_ship_to_street, "2 Dock Rd")
            shadowOf(editor).clickMenuItem(R.id.save_customer)
        }
        // The show screen redraws from the editor's result. Waiting for the new note confirms the
        // redraw before the other views are read.
        waitFor("the redraw") { show.text(R.id.customer_show_other) == "Closed Mondays" }
        assertEquals(android.view.View.GONE, show.findViewById<android.view.View>(R.id.customer_show_parent).visibility)
        // Reading back from the server shows that the save, and not just the screen, cleared the
        // term and parent and set the new ship-to, while bill-to kept its street.
        val saved = api.getCustomer(ann.id!!).execute().body()!!
        assertEquals(null, saved.paymentTerm)
        assertEquals(null, saved.parentCustomerId)
        assertEquals("2 Dock Rd", saved.addressShipTo.street)
        assertEquals("1 Main St", saved.addressBillTo.street)

        // Delete asks for confirmation, and tapDialogButton answers it. Once the screen is
        // finishing, the server returns 404 for the id.
        shadowOf(show).clickMenuItem(R.id.delete_customer)
        tapDialogButton()
        waitFor("the deletion") { show.isFinishing }
        assertEquals(404, api.getCustomer(ann.id!!).execute().code())
    }

    @Test
    fun theCustomerPickerSearchesPicksAndMakesACustomer() {
        signIn()
        customer("Ann's Antiques")
        customer("Bob's Bikes")
        val picker = launch(CustomerActivity::class.java).get()
        // The picker reuses the location_location_list id for its customer list.
        val list = picker.findViewById<ListView>(R.id.location_location_list)
        waitFor("the customers") { list.adapter?.count == 2 }
        picker.toolbarAction(R.id.create_new_button)
        returnFrom(picker, CustomerEditActivity::class.java) { fillCustomer(it as CustomerEditActivity, "Cleo's Cafe") }
        // The list grows to three once the new customer comes back from the editor.
        waitFor("the new customer") { list.adapter.count == 3 }
        // Expanding the search item first creates its SearchView. setQuery with false filters
        // without submitting, and the upper-case query still matches, so the filter ignores case.
        picker.toolbarAction(R.id.action_search)
        (picker.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("CLEO", false)
        assertEquals(listOf("Cleo's Cafe"), list.rows())
        // Picking a row puts the whole customer in the result's CUSTOMER extra, including the
        // email, the term chosen at index 3 and a ship-to that holds the bill-to street.
        list.clickRow("Cleo's Cafe")
        val picked = shadowOf(picker).resultIntent.getSerializableExtra("CUSTOMER") as Customer
        assertEquals("orders@example.com", picked.email)
        assertEquals("Net 30", picked.paymentTerm!!.displayName)
        assertEquals("5 Elm St", picked.addressShipTo.street)
    }

    /**
     * Fills the vendor editor's tabs and saves.
     */
    private fun fillVendor(editor: VendorEditActivity, name: String) {
        // Both spinners are filled after the editor opens. Unlike the customer form, the terms
        // spinner here only needs its adapter before index 2 is chosen.
        waitFor("the lists") { editor.findViewById<Spinner>(R.id.vendor_edit_general_terms)?.adapter != null &&
            editor.findViewById<Spinner>(R.id.purchase_order_edit_address_country)?.adapter != null }
        editor.type(R.id.vendor_edit_general_name, name)
        editor.type(R.id.vendor_edit_general_account_number, "ACCT-1")
        editor.findViewById<CheckBox>(R.id.vendor_edit_general_vendorItemsOnPo).isChecked = true
        editor.findViewById<Spinner>(R.id.vendor_edit_general_terms).setSelection(2)
        editor.type(R.id.purchase_order_edit_address_street, "7 Mill Ln")
        shadowOf(editor).clickMenuItem(R.id.save_vendor)
    }

    @Test
    fun theVendorListSearchesOpensAndMakesVendors() {
        signIn()
        paidPlan()
        vendor("Parts Co") { acctNum = "P-1" }
        vendor("Tools Inc") { email = "sales@tools.example" }
        val home = open(Module.VENDORS)
        val list = home.findViewById<RecyclerView>(R.id.vendors_vendor_list)
        waitFor("the vendors") { list.adapter!!.itemCount == 2 }
        // Each row shows the name followed by the one extra field set for that vendor: the account
        // number for Parts Co and the email for Tools Inc.
        assertEquals(listOf("Parts Co P-1", "Tools Inc sales@tools.example"), list.rowTexts())
        home.type(R.id.vendors_search_input, "tools")
        waitFor("the search") { list.adapter!!.itemCount == 1 }
        list.clickRow(0)
        // Vendors open through startActivityForResult, so this check uses the for-result queue.
        // The vendor travels as the VENDOR extra.
        waitFor("the vendor") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(home).nextStartedActivityForResult
        assertEquals("Tools Inc", (opened.intent.getSerializableExtra("VENDOR") as Vendor).displayName)

        shadowOf(home).clickMenuItem(R.id.new_vendor)
        // After the save, the home screen starts VendorShowActivity for the new vendor, again for
        // a result.
        returnFrom(home, VendorEditActivity::class.java) { fillVendor(it as VendorEditActivity, "Bolts Ltd") }
        val shown = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(VendorShowActivity::class.java.name, shown.component!!.className)
        assertEquals("Bolts Ltd", (shown.getSerializableExtra("VENDOR") as Vendor).displayName)
    }

    @Test
    fun aVendorIsShownEditedAndDeleted() {
        signIn()
        // phone is a single space and mobile is set. The show screen's phone row then shows the
        // mobile number, so a blank phone counts as missing.
        val parts = vendor("Parts Co") { phone = " "; mobile = "555-0160"; taxIdentifier = "TX-9"; onlyShowVendorItemsOnPo = true }
        val show = launch(VendorShowActivity::class.java, Intent(context, VendorShowActivity::class.java).putExtra("VENDOR", parts as Serializable)).get()
        assertEquals("555-0160", show.text(R.id.vendor_show_phone))
        assertEquals("TX-9", show.text(R.id.vendor_show_tax_identifier))
        assertTrue(show.findViewById<CheckBox>(R.id.vendor_show_vendorItemsOnPo).isChecked)

        shadowOf(show).clickMenuItem(R.id.edit_vendor)
        returnFrom(show, VendorEditActivity::class.java) { editor ->
            waitFor("the form") { editor.findViewById<Spinner>(R.id.purchase_order_edit_address_country)?.adapter != null }
            // The name field is a TextInputLayout, so its text is read through editText; it comes
            // filled from the vendor being edited.
            assertEquals("Parts Co", editor.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.vendor_edit_general_name).editText!!.text.toString())
            editor.type(R.id.vendor_edit_general_notes, "Ships Tuesdays")
            // Index 1 of the vendor terms list is what the show screen later prints as Due on
            // Receipt.
            editor.findViewById<Spinner>(R.id.vendor_edit_general_terms).setSelection(1)
            shadowOf(editor).clickMenuItem(R.id.save_vendor)
        }
        // Waiting for the new notes confirms the show screen has redrawn from the editor's result
        // before terms are read.
        waitFor("the redraw") { show.text(R.id.vendor_show_notes) == "Ships Tuesdays" }
        assertEquals("Due on Receipt", show.text(R.id.vendor_show_terms))

        shadowOf(show).clickMenuItem(R.id.delete_vendor)
        tapDialogButton()
        waitFor("the deletion") { show.isFinishing }
        assertEquals(404, api.getVendor(parts.id!!).execute().code())
    }

    @Test
    fun theVendorPickerMakesAVendorAndGivesItToTheItem() {
        signIn()
        vendor("Parts Co")
        val item = newItem("Widget")
        // The item editor is given the item, IS_NEW set to false and the item's type as separate
        // extras.
        val editor = launch(ItemEditActivity::class.java, Intent(context, ItemEditActivity::class.java)
            .putExtra("ITEM", item).putExtra("IS_NEW", false).putExtra("ITEM_TYPE", item.itemType)).get()
        waitFor("the vendor line") { editor.findViewById<android.view.View>(R.id.item_edit_vendor_line) != null }
        editor.click(R.id.item_edit_vendor_line)
        // The returnFrom blocks nest. The vendor picker is entered from the item editor and the
        // vendor editor from the picker, and each result goes back to the screen that started it.
        // Picking Bolts Ltd ends the picker with that vendor.
        returnFrom(editor, VendorActivity::class.java) { picker ->
            val list = picker.findViewById<ListView>(R.id.location_location_list)
            waitFor("the vendors") { list.adapter?.count == 1 }
            picker.toolbarAction(R.id.create_new_button)
            returnFrom(picker, VendorEditActivity::class.java) { fillVendor(it as VendorEditActivity, "Bolts Ltd") }
            waitFor("the new vendor") { list.adapter.count == 2 }
            list.clickRow("Bolts Ltd")
        }
        // The item editor shows the picked vendor. Saving sends it to the server, where the item's
        // vendor is read back by name.
        assertEquals("Bolts Ltd", editor.text(R.id.item_edit_vendor))
        shadowOf(editor).clickMenuItem(R.id.action_save)
        waitFor("the saved item") { editor.isFinishing }
        assertEquals("Bolts Ltd", api.getItem(item.id!!).execute().body()!!.vendor!!.displayName)
    }
}
