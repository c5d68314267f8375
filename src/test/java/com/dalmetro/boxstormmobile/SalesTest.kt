/*
 * Drives the sales order screens against the test server: listing, filtering and paging orders,
 * building and editing them through the editor's tabs and pickers, and showing, fulfilling, paying
 * for, printing, emailing and deleting them. Private helpers seed customers, lines and orders
 * straight through api, so each screen starts from server data. show refetches an order so that
 * the show screen gets the server's full copy. editLines and rowMenu drive the editor's line list.
 * Some tests edit the stored JSON through server.table to set fields that the helpers don't.
 * Orders are numbered from 1001 in creation order, and the number searches rely on that.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.dalmetro_objects.Address
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.fragments.SalesOrderFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SalesTest : AppTest() {
    private fun customer(name: String): Customer = api.createCustomer(Customer().apply {
        displayName = name
        email = "${name.substringBefore("'").lowercase()}@example.com"
        paymentTermId = api.getPaymentTerms().execute().body()!!.list!!.first { it.displayName == "Net 30" }.id
        addressBillTo = Address().apply { street = "1 Main St"; city = "Halifax"; country = "Canada" }
        addressShipTo = Address().apply { street = "2 Dock Rd"; city = "Halifax"; country = "Canada" }
    }).execute().body()!!

    /**
     * Builds a line without sending it. An item line also gets Main Warehouse as its pick
     * location. uom keeps any unit already set and otherwise takes the server's first unit. price
     * is set only when given. discountPercent goes to discount, which the rules tests show is
     * stored as a fraction.
     */
    private fun line(type: SalesOrderLineItemType, number: Int, item: Item? = null, qty: Float = 1f, discountPercent: Float = 0f,
                     description: String? = null, price: Float? = null) = SalesOrderLineItem().apply {
        salesOrderItemType = type
        lineNumber = number
        item?.let { this.item = it; pickLocation = location("Main Warehouse") }
        description?.let { this.description = it }
        uom = uom ?: api.getUOMs().execute().body()!!.list!!.first()
        price?.let { this.price = it }
        discount = discountPercent
        quantity = qty
    }

    /**
     * Sends an order built from the customer, its payment term, and the company's default location
     * and sales tax, with ACCEPTED as the default status. prepareForAPI runs before the create
     * call. The server's copy, with ids and a number, is returned.
     */
    private fun order(customer: Customer, status: SalesOrderStatus = SalesOrderStatus.ACCEPTED, vararg lines: SalesOrderLineItem): SalesOrder =
        api.createSalesOrder(SalesOrder().apply {
            this.customer = customer
            paymentTerm = customer.paymentTerm
            location = DalmetroApplication.company!!.defaultLocation
            salesTax = DalmetroApplication.company!!.salesTax
            salesOrderStatus = status
            salesOrderItemList = arrayListOf(*lines)
        }.prepareForAPI()).execute().body()!!

    /**
     * Returns only once content_frame holds the SalesOrderFragment, so callers can look up the
     * order list at once.
     */
    private fun salesOrders(): HomeActivity {
        val home = launch(HomeActivity::class.java).get()
        home.drawer.setSelection(home.drawer.getDrawerItem(Module.SALES_ORDERS), true)
        waitFor("the sales orders") { home.supportFragmentManager.findFragmentById(R.id.content_frame) is SalesOrderFragment }
        return home
    }

    /**
     * Opens the editor from the show screen's edit action and moves to the second tab, where the
     * line list lives. It waits for exactly count rows before handing the editor and list to edit.
     * Every caller's edit ends with the editor's save.
     */
    private fun editLines(show: SalesOrderShowActivity, count: Int, edit: (SalesOrderEditActivity, RecyclerView) -> Unit) {
        shadowOf(show).clickMenuItem(R.id.action_edit_sales_order)
        returnFrom(show, SalesOrderEditActivity::class.java) { editor ->
            waitFor("the tabs") { editor.findViewById<ViewPager>(R.id.sales_order_edit_view_pager)?.adapter != null }
            editor.findViewById<ViewPager>(R.id.sales_order_edit_view_pager).currentItem = 1
            waitFor("the lines") { editor.findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list)?.adapter?.itemCount == count }
            edit(editor, editor.findViewById(R.id.sales_order_edit_line_item_list))
        }
    }

    private fun rowMenu(lines: RecyclerView, row: Int, action: Int) {
        // rowTexts is called first so that the rows exist as child views before getChildAt is
        // used.
        lines.rowTexts()
        lines.getChildAt(row).findViewById<android.view.View>(R.id.order_line_item_more_menu).performClick()
        // The latest popup is the row's menu. Its own click listener is called with the chosen
        // item, the same path a tap on that item would take.
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
    }

    /**
     * The order is fetched again, so the SALES_ORDER extra carries the server's copy with its
     * lines and totals.
     */
    private fun show(order: SalesOrder) = launch(SalesOrderShowActivity::class.java,
        Intent(context, SalesOrderShowActivity::class.java).putExtra("SALES_ORDER", api.getSalesOrder(order.id!!).execute().body()!!)).get()

    @Test
    fun theOrderListSearchesFiltersSortsPagesAndOpensAnOrder() {
        signIn()
        paidPlan()
        val ann = customer("Ann's Antiques")
        val bob = customer("Bob's Bikes")
        // One quote for Ann and then 33 accepted orders for Bob make 34, more than the first page
        // holds.
        order(ann, SalesOrderStatus.QUOTE)
        (1..33).forEach { order(bob) }
        val home = salesOrders()
        val list = home.findViewById<RecyclerView>(R.id.sales_orders_order_list)
        waitFor("the orders") { list.adapter!!.itemCount == 34 }
        // After the jump to the last row, the rows are laid out and the first child without a tag
        // is clicked. That row's order has not arrived yet.
        list.scrollToPosition(33)
        // A row still waiting for its page ignores a tap.
        list.rowTexts()
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.tag == null }.performClick()
        assertEquals(null, shadowOf(home).peekNextStartedActivityForResult())
        // Index 33 of the paged list stops being null once the second page has arrived.
        waitFor("the second page") { list.rowTexts().isNotEmpty() && (list.adapter as com.dalmetro.boxstormmobile.adapters.SalesOrderPagedListAdapter).currentList!![33] != null }

        home.type(R.id.sales_orders_search_input, "ann")
        waitFor("the search") { list.adapter!!.itemCount == 1 }
        // Ann's quote was the first order made, so it carries number 1001. 1002 is Bob's first
        // order, found by number.
        assertTrue(list.rowTexts().single(), list.rowTexts().single().let { it.startsWith("1001 ") && it.contains("Ann's Antiques") })
        home.type(R.id.sales_orders_search_input, "1002")
        waitFor("the number search") { list.adapter!!.itemCount == 1 && list.rowTexts().single().contains("Bob's Bikes") }
        home.type(R.id.sales_orders_search_input, "")
        // With the search cleared, status index 2 leaves only the quote.
        home.findViewById<Spinner>(R.id.sales_orders_status_filter).setSelection(2)
        waitFor("the quotes") { list.adapter!!.itemCount == 1 }
        // Date index 1 is Today, and status index 1 then brings back all 34 orders, since every
        // order was made today.
        home.findViewById<Spinner>(R.id.sales_orders_date_filter).setSelection(1)
        home.findViewById<Spinner>(R.id.sales_orders_status_filter).setSelection(1)
        waitFor("today's orders") { list.adapter!!.itemCount == 34 && home.findViewById<Spinner>(R.id.sales_orders_date_filter).selectedItem == "Today" }
        // Sort index 2 orders by number. Scrolling to the top inside the wait keeps row 0 in view
        // while rows load.
        home.findViewById<Spinner>(R.id.sales_orders_sort_filter).setSelection(2)
        waitFor("the orders by number") { list.scrollToPosition(0); list.rowTexts().firstOrNull()?.startsWith("1001 ") == true }
        // The lock button, once confirmed, stores the current sort and date choices in prefs under
        // the names Number and Today.
        home.click(R.id.sales_orders_lock_button)
        tapDialogButton()
        assertEquals("Number", prefs.salesOrderSortOption.value)
        assertEquals("Today", prefs.salesOrderDateOption.value)

        list.clickRow(0)
        waitFor("the order") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(home).nextStartedActivityForResult.intent
        // The opened order is the first row after sorting by number.
        assertEquals("1001", (opened.getSerializableExtra("SALES_ORDER") as SalesOrder).number)
    }

    @Test
    fun aNewOrderIsMadeThroughItsFourTabsAndThePickers() {
        signIn()
        paidPlan()
        customer("Ann's Antiques")
        // The price of 10 is what the line totals below are built on.
        newItem("Widget") { price = Money(10) }
        val home = salesOrders()
        shadowOf(home).clickMenuItem(R.id.action_new_sales_order)
        // The editor is started for a result, so it is launched here from that intent. The same
        // intent is used later to hand the result back.
        val started = shadowOf(home).nextStartedActivityForResult
        val editor = launch(SalesOrderEditActivity::class.java, started.intent).get() as SalesOrderEditActivity
        // With no orders yet, the next free number is 1001. Tax and location start from the
        // company's defaults once they have loaded.
        waitFor("the next number") { editor.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.sales_order_edit_number)?.editText?.text.toString() == "1001" }
        waitFor("the pickers") { editor.text(R.id.sales_order_edit_tax) == "State Sales Tax" && editor.text(R.id.sales_order_edit_location) == "Main Warehouse" }

        // Choosing the customer fills in its payment term, Net 30, which is then replaced with Net
        // 15 from the terms picker.
        editor.click(R.id.sales_order_edit_customer_line)
        returnFrom(editor, CustomerActivity::class.java) { it.findViewById<ListView>(R.id.location_location_list).clickRow("Ann's Antiques") }
        assertEquals("Net 30", editor.text(R.id.sales_order_edit_payment_terms))
        editor.click(R.id.sales_order_edit_payment_term_line)
        returnFrom(editor, PaymentTermActivity::class.java) {
            assertEquals("Payment Terms", it.title)
            it.findViewById<ListView>(R.id.location_location_list).clickRow("Net 15")
        }
        editor.click(R.id.sales_order_edit_tax_line)
        returnFrom(editor, TaxActivity::class.java) { it.findViewById<ListView>(R.id.location_location_list).clickRow("County Tax") }
        // Sales rep index 2 is saved as Field Sales.
        editor.findViewById<Spinner>(R.id.sales_order_edit_sales_rep).setSelection(2)
        editor.type(R.id.sales_order_edit_customer_po_number, "PO-7")

        val pager = editor.findViewById<ViewPager>(R.id.sales_order_edit_view_pager)
        pager.currentItem = 1
        waitFor("the items tab") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_sale) != null }
        // The first tap on the sale button opens the line menu, which shows as the other buttons
        // becoming enabled. The second tap on the same button starts the item picker.
        editor.click(R.id.sales_order_edit_sale)
        waitFor("the line menu") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_credit_return).isEnabled }
        editor.click(R.id.sales_order_edit_sale)
        returnFrom(editor, ItemActivity::class.java) { picker ->
            val items = picker.findViewById<RecyclerView>(R.id.item_item_list)
            waitFor("the items") { items.adapter!!.itemCount == 1 }
            items.clickRow(0)
            // Picking an item opens the line editor from the picker. Quantity 2 and discount 10
            // make 10 × 2 × 0.9 = 18.
            returnFrom(picker, LineItemActivity::class.java) { line ->
                assertEquals(5, line.findViewById<Spinner>(R.id.line_item_edit_location_spinner).count)
                line.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.line_item_edit_quantity).editText!!.setText("2")
                line.focus(R.id.line_item_edit_discount).setText("10")
                shadowOf(line).clickMenuItem(R.id.action_save)
            }
        }
        editor.click(R.id.sales_order_edit_sale)
        waitFor("the line menu") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_sale).isEnabled }
        // The misc sale needs the units spinner filled before saving. It takes a description and a
        // price of 15, and its quantity stays at its default, giving 15.
        editor.click(R.id.sales_order_edit_misc_sale)
        returnFrom(editor, LineItemActivity::class.java) { line ->
            waitFor("the units") { line.findViewById<Spinner>(R.id.line_item_edit_uom).adapter != null }
            line.type(R.id.line_item_edit_description, "Delivery")
            line.focus(R.id.line_item_edit_price).setText("15")
            shadowOf(line).clickMenuItem(R.id.action_save)
        }
        assertEquals(2, editor.findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).adapter!!.itemCount)

        // Each tab's views are waited for after the page changes, because the pager creates pages
        // as they come near.
        pager.currentItem = 2
        waitFor("the address tab") { editor.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to)?.isEnabled == true }
        editor.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked = false
        editor.type(R.id.sales_order_edit_ship_to_street, "9 Wharf St")
        pager.currentItem = 3
        waitFor("the notes tab") { editor.findViewById<android.widget.EditText>(R.id.sales_order_edit_notes)?.isEnabled == true }
        editor.type(R.id.sales_order_edit_notes, "Leave at the back door")
        pager.currentItem = 0
        waitFor("the general tab") { editor.findViewById<android.view.View>(R.id.sales_order_edit_tax) != null }
        // Back on the first tab, the County Tax pick must still stand, and the model still holds
        // number 1001.
        assertEquals("County Tax", editor.text(R.id.sales_order_edit_tax))
        assertEquals("1001", editor.salesOrder.number)

        // The editor finishes on save. Its result code and intent are passed to home by hand,
        // since home started it for a result, and home then opens the show screen for the saved
        // order.
        shadowOf(editor).clickMenuItem(R.id.action_save)
        waitFor("the saved order") { editor.isFinishing }
        shadowOf(home).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val shown = shadowOf(home).nextStartedActivityForResult.intent
        val saved = api.getSalesOrder((shown.getSerializableExtra("SALES_ORDER") as SalesOrder).id!!).execute().body()!!
        assertEquals("1001", saved.number)
        assertEquals("Ann's Antiques", saved.customer!!.displayName)
        assertEquals("Net 15", saved.paymentTerm!!.displayName)
        assertEquals("County Tax", saved.salesTax!!.displayName)
        assertEquals("Field Sales", saved.representative!!.displayName)
        assertEquals("PO-7", saved.customerPONumber)
        // Bill-to still comes from the customer, while ship-to has the typed street.
        assertEquals("1 Main St", saved.addressBillTo!!.street)
        assertEquals("9 Wharf St", saved.addressShipTo!!.street)
        assertEquals("Leave at the back door", saved.notes)
        // Lines are sorted by number before comparing. The two totals add to 33, and the grand
        // total adds County Tax on top.
        val lines = saved.salesOrderItemList!!.sortedBy { it.lineNumber }
        assertEquals(listOf(18f, 15f), lines.map { it.total })
        assertEquals(0.1f, lines[0].discount!!, 0.0001f)
        assertEquals(33.83f, saved.grandTotal!!, 0.001f)
    }

    private fun item(name: String, price: Int) = newItem(name) { this.price = Money(price) }

    @Test
    fun anOrderShowsItsSectionsWhichOpenAndCloseAndItsKitComponents() {
        signIn()
        val widget = item("Widget", 10)
        // A kit made of two widgets.
        val kit = newItem("Bundle", com.dalmetro.boxstormmobile.constants.ItemType.KIT) {
            kitItemList = arrayListOf(com.dalmetro.boxstormmobile.dalmetro_objects.KitItem().apply { item = widget; quantity = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(2) })
        }
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED,
            line(SalesOrderLineItemType.SALE, 1, widget, 3f), line(SalesOrderLineItemType.SALE, 2, kit, 1f))
        val show = show(order)
        assertEquals("1001", show.title)
        assertEquals("Ann's Antiques", show.text(R.id.sales_order_show_customer))
        assertEquals("Accepted", show.text(R.id.sales_order_show_status))
        // The total includes tax at the rate the screen prints beside it.
        assertEquals("$54.00", show.text(R.id.sales_order_show_total))
        assertEquals("(8%)", show.text(R.id.sales_order_show_tax_rate))
        // currentPosition is 0 while the section is collapsed and above 0 when it is expanded;
        // each tap on the label toggles it.
        val general = show.findViewById<com.github.aakira.expandablelayout.ExpandableRelativeLayout>(R.id.sales_order_show_general_info)
        assertEquals(0, general.currentPosition)
        show.click(R.id.sales_order_show_general_info_label)
        assertTrue(general.currentPosition > 0)
        show.click(R.id.sales_order_show_general_info_label)
        assertEquals(0, general.currentPosition)

        val items = show.findViewById<RecyclerView>(R.id.sales_order_show_item_list)
        assertEquals(2, items.adapter!!.itemCount)
        items.rowTexts()
        // Tapping the kit line's container opens a dialog that lists its components, here a single
        // Widget row.
        items.getChildAt(1).findViewById<android.view.View>(R.id.order_line_item_container).performClick()
        val kitRows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.dialog_kit_items_list)
        assertTrue(kitRows.rowTexts().single().startsWith("Widget"))
    }

    @Test
    fun anEditedOrderKeepsItsLinesApartAfterADelete() {
        signIn()
        paidPlan()
        val ann = customer("Ann's Antiques")
        val a = item("Apple", 1)
        val b = item("Banana", 2)
        val c = item("Cherry", 3)
        // Prices 1, 2 and 3, one of each, make 6 before tax. With the 8% tax, the list row shows
        // 6.48.
        val order = order(ann, SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, a), line(SalesOrderLineItemType.SALE, 2, b),
            line(SalesOrderLineItemType.SALE, 3, c))
        // Its own addresses, with a country the app's list lacks, as set in the web app, stay when the order is edited.
        server.table("owner@example.com", "sales_order").single { it.get("id").asInt == order.id }.let { stored ->
            listOf("BillTo", "ShipTo").forEach { stored.getAsJsonObject("address$it").addProperty("country", "Narnia"); stored.addProperty("useCustomer$it", false) }
        }
        val home = salesOrders()
        val list = home.findViewById<RecyclerView>(R.id.sales_orders_order_list)
        waitFor("the order") { list.adapter!!.itemCount == 1 && list.rowTexts().single().contains("6.48") }
        list.clickRow(0)
        val show = returnFrom(home, SalesOrderShowActivity::class.java) {
            editLines(it, 3) { editor, lines ->
                rowMenu(lines, 0, R.id.action_delete)
                // Deleting row 0 removes Apple, so row 1 is now Cherry. Editing row 1 must open
                // Cherry, not the line that used to sit there.
                assertEquals(2, lines.adapter!!.itemCount)
                rowMenu(lines, 1, R.id.action_edit)
                returnFrom(editor, LineItemActivity::class.java) { line ->
                    assertEquals("Cherry", line.text(R.id.line_item_edit_item_name))
                    line.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.line_item_edit_quantity).editText!!.setText("5")
                    shadowOf(line).clickMenuItem(R.id.action_save)
                }
                // The pager goes back to the general tab to change the PO number before saving.
                editor.findViewById<ViewPager>(R.id.sales_order_edit_view_pager).currentItem = 0
                waitFor("the general tab") { editor.findViewById<android.view.View>(R.id.sales_order_edit_customer_po_number) != null }
                editor.type(R.id.sales_order_edit_customer_po_number, "PO-9")
                shadowOf(editor).clickMenuItem(R.id.action_save)
            }
        }
        // Banana at 2 plus five Cherries at 3 make 17, and 17 × 1.08 = 18.36.
        waitFor("the list's new total") { list.rowTexts().single().contains("18.36") }
        // The show screen hands RESULT_OK back to home, which reloads the list.
        assertEquals(Activity.RESULT_OK, shadowOf(show).resultCode)
        val saved = api.getSalesOrder(order.id!!).execute().body()!!
        assertEquals("PO-9", saved.customerPONumber)
        // The countries written straight into the stored order survive the edit.
        assertEquals(listOf("Narnia", "Narnia"), listOf(saved.addressBillTo!!.country, saved.addressShipTo!!.country))
        // Apple is gone and the Cherry line keeps its own id, now with quantity 5.
        assertEquals(listOf("Banana" to 1f, "Cherry" to 5f), saved.salesOrderItemList!!.sortedBy { it.lineNumber }.map { it.item!!.name to it.quantity })
    }

    @Test
    fun theLineEditorMakesCreditsMiscLinesTaxAndNotes() {
        signIn()
        val widget = item("Widget", 10)
        // A quote with one widget sale of 2 at a price of 8 instead of the item's 10 comes to 16.
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.QUOTE, line(SalesOrderLineItemType.SALE, 1, widget, 2f, price = 8f))
        // Two units share an abbreviation; each keeps its own place in the units spinner.
        server.table("owner@example.com", "uom").add(0, server.stamp(com.google.gson.JsonParser.parseString("""{"name": "Bag", "abbreviation": "ea"}""").asJsonObject))
        // The pound is looked up by name for the unit id check further down, after Bag was
        // inserted at the front of the stored units.
        val pound = api.getUOMs().execute().body()!!.list!!.first { it.name == "Pound" }
        val show = show(order)
        editLines(show, 1) { editor, _ ->
            fun openMenu() {
                editor.click(R.id.sales_order_edit_sale)
                waitFor("the line menu") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_credit_return).isEnabled }
            }
            openMenu()
            editor.click(R.id.sales_order_edit_credit_return)
            // A credit return goes through the item picker like a sale does.
            returnFrom(editor, ItemActivity::class.java) { picker ->
                val items = picker.findViewById<RecyclerView>(R.id.item_item_list)
                waitFor("the items") { items.adapter!!.itemCount == 1 }
                items.clickRow(0)
                returnFrom(picker, LineItemActivity::class.java) { line ->
                    assertEquals("Credit Return", line.title)
                    // Saved with the item's defaults, the credit return comes to −10.
                    shadowOf(line).clickMenuItem(R.id.action_save)
                }
            }
            // Misc credit and flat rate tax share the same steps: choose lb, be refused without a
            // description, then fill the description and a price.
            listOf(R.id.sales_order_edit_misc_credit to "Refund", R.id.sales_order_edit_tax_fab to "Eco fee").forEach { (fab, text) ->
                openMenu()
                editor.click(fab)
                returnFrom(editor, LineItemActivity::class.java) { line ->
                    waitFor("the units") { line.findViewById<Spinner>(R.id.line_item_edit_uom).adapter != null }
                    // The entry whose text is lb is found by searching the adapter. Idling the
                    // looper lets the selection take effect before saving.
                    line.findViewById<Spinner>(R.id.line_item_edit_uom).let { units -> units.setSelection((0 until units.count).first { units.adapter.getItem(it) == "lb" }) }
                    shadowOf(android.os.Looper.getMainLooper()).idle()
                    shadowOf(line).clickMenuItem(R.id.action_save)
                    assertEquals("Description is required", line.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.line_item_edit_description).error)
                    line.type(R.id.line_item_edit_description, text)
                    // A price of 4 gives −4 for the misc credit and 4 for the tax line.
                    line.focus(R.id.line_item_edit_price).setText("4")
                    shadowOf(line).clickMenuItem(R.id.action_save)
                }
            }
            openMenu()
            // The note button opens a dialog instead of the line editor.
            editor.click(R.id.sales_order_edit_note)
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.trackingLayout).let {
                (it.getChildAt(0) as? android.widget.EditText ?: (it.getChildAt(0) as com.google.android.material.textfield.TextInputLayout).editText!!).setText("Gift wrap")
            }
            tapDialogButton()
            shadowOf(editor).clickMenuItem(R.id.action_save)
        }
        val saved = api.getSalesOrder(order.id!!).execute().body()!!
        val lines = saved.salesOrderItemList!!.sortedBy { it.lineNumber }
        assertEquals(listOf("Sale", "Credit Return", "Misc. Credit", "Flat Rate Tax", "Note"), lines.map { it.salesOrderItemType!!.value })
        // 16 − 10 − 4 + 4 + 0 = 6, and the grand total of 6.16 adds tax to that.
        assertEquals(listOf(16f, -10f, -4f, 4f, 0f), lines.map { it.total })
        assertEquals("Gift wrap", lines[4].description)
        // Both lines hold the pound's id, so the shifted positions in the units spinner still map
        // to the right unit.
        assertEquals(listOf(pound.id!!.toInt(), pound.id!!.toInt()), listOf(lines[2].uomId, lines[3].uomId))
        assertEquals(6.16f, saved.grandTotal!!, 0.001f)

        // The sale and the credit are reopened and saved unchanged.
        editLines(show(saved), 5) { editor, rows ->
            listOf(0, 1).forEach { row ->
                rowMenu(rows, row, R.id.action_edit)
                returnFrom(editor, LineItemActivity::class.java) { line -> shadowOf(line).clickMenuItem(R.id.action_save) }
            }
            shadowOf(editor).clickMenuItem(R.id.action_save)
        }
        // Saving them unchanged must leave the totals at 16 and −10.
        assertEquals(listOf(16f, -10f), api.getSalesOrder(order.id!!).execute().body()!!.salesOrderItemList!!.sortedBy { it.lineNumber }.take(2).map { it.total })

        // A sale whose order has no locations at its site still opens, with nothing to pick from.
        val alone = launch(LineItemActivity::class.java, Intent(context, LineItemActivity::class.java)
            .putExtra("SALES_ORDER_LINE_ITEM", line(SalesOrderLineItemType.SALE, 1, widget)).putExtra("ALL_LOCATIONS_LIST", arrayOf<com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location>())).get()
        // With an empty location array, the spinner has nothing to offer.
        assertEquals(0, alone.findViewById<Spinner>(R.id.line_item_edit_location_spinner).count)
    }

    @Test
    fun aDeletedOrderLeavesTheList() {
        signIn()
        paidPlan()
        val ann = customer("Ann's Antiques")
        order(ann)
        val doomed = order(ann)
        val home = salesOrders()
        val list = home.findViewById<RecyclerView>(R.id.sales_orders_order_list)
        waitFor("the orders") { list.adapter!!.itemCount == 2 }
        // Searching by the second order's number narrows the list to it.
        home.type(R.id.sales_orders_search_input, doomed.number!!)
        waitFor("the order") { list.adapter!!.itemCount == 1 }
        list.clickRow(0)
        returnFrom(home, SalesOrderShowActivity::class.java) { show ->
            shadowOf(show).clickMenuItem(R.id.action_delete_sales_order)
            tapDialogButton()
        }
        // The show screen's delete, once confirmed, removes the order on the server.
        assertEquals(404, api.getSalesOrder(doomed.id!!).execute().code())
        // Back on the list, the search still names the deleted order, so nothing is left.
        waitFor("the list without it") { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun fulfillmentTakesSoldAndTrackedStockAndPutsReturnsBack() {
        signIn()
        val warehouse = location("Main Warehouse")
        val box = api.getUOMs().execute().body()!!.list!!.first { it.name == "Box" }
        val widget = newItem("Widget") {
            price = Money(10)
            // The conversion makes one box equal to 12 of the widget's default unit, so adding one
            // box puts 12 on hand, which the first fulfillment row shows.
            uomConversionList = setOf(com.dalmetro.boxstormmobile.dalmetro_objects.inventory.UomConversion().apply {
                fromUOMID = defaultUom!!.id!!.toInt(); toUOMID = box.id!!.toInt(); multiply = java.math.BigDecimal.ONE; factor = java.math.BigDecimal(12)
            })
        }
        val lotted = newItem("Seeds") {
            price = Money(5)
            // Seeds track a text lot, and the 4 added below all sit in lot L-1.
            trackingTypeList = setOf(com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType().apply { name = "Lot"; trackingDataType = com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst.TEXT })
        }
        api.createInventoryEvent(com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent(widget,
            com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType.ADD, com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(1), box, warehouse, hashMapOf(), null, null)).execute()
        api.createInventoryEvent(com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent(lotted,
            com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType.ADD, com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(4),
            lotted.defaultUom!!, warehouse, hashMapOf(lotted.trackingTypeList!!.first() to "L-1"), null, null)).execute()
        // The order holds a sale of 3 widgets, a sale of 2 seeds, and a credit return of one box
        // of widgets.
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, widget, 3f),
            line(SalesOrderLineItemType.SALE, 2, lotted, 2f), line(SalesOrderLineItemType.CREDIT_RETURN, 3, widget, 1f).apply { uom = box })
        val show = show(order)
        shadowOf(show).clickMenuItem(R.id.action_fulfill)
        returnFrom(show, FulfillmentActivity::class.java) { fulfillment ->
            val lines = fulfillment.findViewById<RecyclerView>(R.id.fulfillment_data)
            waitFor("the lines and stock") { lines?.adapter?.itemCount == 3 && lines.rowTexts()[0].contains("On hand: 12") }
            // Unchecking the first row leaves the widget sale for a second pass. Next leads to the
            // tracking page for the seeds' lot.
            lines.getChildAt(0).findViewById<android.widget.CheckBox>(R.id.fulfillment_line_checkbox).isChecked = false
            shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_next)
            waitFor("the lots") { fulfillment.findViewById<ListView>(R.id.fulfill_tracking_tracking_list)?.adapter?.count == 1 }
            val lots = fulfillment.findViewById<ListView>(R.id.fulfill_tracking_tracking_list)
            // Measuring and laying out the ListView makes it create the row views that getChildAt
            // needs.
            lots.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY))
            lots.layout(0, 0, 1000, 2000)
            assertTrue(allTexts(lots.getChildAt(0)).startsWith("Lot:"))
            // Finish is refused until the lot has a quantity. Taking 2 from L-1 matches the line.
            shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_finish)
            assertEquals("All tracking must be assigned before continuing", lastToast())
            lots.getChildAt(0).findViewById<android.widget.EditText>(R.id.list_tracked_inventory_qty).setText("2")
            shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_finish)
        }
        // With the widget sale still open, the order is Partial.
        waitFor("the partly fulfilled order") { show.text(R.id.sales_order_show_status) == "Partial" }
        shadowOf(show).clickMenuItem(R.id.action_fulfill)
        returnFrom(show, FulfillmentActivity::class.java) { fulfillment ->
            waitFor("the open line") { fulfillment.findViewById<RecyclerView>(R.id.fulfillment_data)?.adapter?.itemCount == 1 }
            // Only the widget sale is left and nothing on it is tracked, so Finish is offered at
            // once.
            assertTrue(fulfillment.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.fulfillment_menu_finish).isVisible)
            shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_finish)
        }
        waitFor("the fulfilled order") { show.text(R.id.sales_order_show_status) == "Fulfilled" }
        // Reads the single inventory row for the item at the warehouse and returns its quantity
        // there as a whole number.
        val stock = { item: Item -> api.getInventoryEvents(item.id!!, true, 0.00001, warehouse.id).execute().body()!!.list!!.single().totalLocationQty!!.value.toInt() }
        // 12 − 3 sold + 12 from the returned box = 21 widgets, and 4 − 2 = 2 seeds.
        assertEquals(21, stock(widget))
        assertEquals(2, stock(lotted))
        // A kit of one box of widgets: 21 on hand makes one whole box of 12.
        assertEquals(1, newItem("Widget Box", com.dalmetro.boxstormmobile.constants.ItemType.KIT) {
            kitItemList = arrayListOf(com.dalmetro.boxstormmobile.dalmetro_objects.KitItem().apply { item = widget; uom = box; quantity = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(1) })
        }.totalQty!!.value.toInt())
    }

    @Test
    fun trackingPagesTakeFractionalLotsAndShowNoRowsWithoutStock() {
        signIn()
        val warehouse = location("Main Warehouse")
        // Each call makes a new TrackingType, so the two items don't share one instance.
        val lot = { com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType().apply { name = "Lot"; trackingDataType = com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst.TEXT } }
        val seeds = newItem("Seeds") { price = Money(5); trackingTypeList = setOf(lot()) }
        val beans = newItem("Beans") { price = Money(3); trackingTypeList = setOf(lot()) }
        // Lots of 0.3 and 0.6 add up to exactly the 0.9 the sale asks for.
        listOf("L-1" to 0.3f, "L-2" to 0.6f).forEach { (value, qty) ->
            api.createInventoryEvent(com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent(seeds, com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType.ADD,
                com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(qty), seeds.defaultUom!!, warehouse, hashMapOf(seeds.trackingTypeList!!.first() to value), null, null)).execute()
        }
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, seeds, 0.9f),
            line(SalesOrderLineItemType.CREDIT_RETURN, 2, beans, 1f))
        // A line of a type the app doesn't know, as the web app may add, gets a row of its own.
        server.table("owner@example.com", "sales_order").single { it.get("id").asInt == order.id }.getAsJsonArray("salesOrderItemList").add(
            com.google.gson.JsonParser.parseString("""{"id": ${server.nextId()}, "lineNumber": 3, "salesOrderItemType": "Shipping Charge", "description": "Freight",
                "quantity": 1, "quantityFulfilled": 0, "price": 0, "total": 0, "deleted": false, "salesOrderItemStatus": "Unfulfilled"}"""))
        val show = show(order)
        shadowOf(show).clickMenuItem(R.id.action_fulfill)
        waitFor("the fulfillment") { shadowOf(show).peekNextStartedActivityForResult() != null }
        // The screen is launched through its controller so the test can drive its lifecycle below.
        val screen = launch(FulfillmentActivity::class.java, shadowOf(show).nextStartedActivityForResult.intent)
        val fulfillment = screen.get()
        waitFor("the lines") { fulfillment.findViewById<RecyclerView>(R.id.fulfillment_data)?.adapter?.itemCount == 3 }

        // A picked date stays on the label when the screen comes back.
        fulfillment.click(R.id.fulfillment_date)
        // The picked day is confirmed with the picker's button, and the screen then goes through a
        // full stop and restart.
        fulfillment.findViewById<com.prolificinteractive.materialcalendarview.MaterialCalendarView>(R.id.fulfillment_date_picker).selectedDate =
            com.prolificinteractive.materialcalendarview.CalendarDay.from(2026, 1, 5)
        fulfillment.click(R.id.fulfillment_date_picker_button)
        screen.pause().stop().restart().start().resume()
        assertEquals("1/5/2026", fulfillment.text(R.id.fulfillment_date))
        waitFor("the lines again") { fulfillment.findViewById<RecyclerView>(R.id.fulfillment_data)?.adapter?.itemCount == 3 }

        // A row's holder bound to the other line leaves its first line checked; checking all rebinds every row.
        val rows = fulfillment.findViewById<RecyclerView>(R.id.fulfillment_data)
        // lineRows is indexed for the line models themselves, so they are read without going
        // through a view.
        val lineRows = rows.adapter as com.dalmetro.boxstormmobile.adapters.FulfillmentItemAdapter
        rows.rowTexts()
        rows.getChildAt(1).findViewById<android.widget.CheckBox>(R.id.fulfillment_line_checkbox).isChecked = false
        lineRows.bindViewHolder(rows.findViewHolderForAdapterPosition(0) as com.dalmetro.boxstormmobile.adapters.FulfillmentLineAdapterViewHolder, 1)
        assertTrue(lineRows[0].checked)
        fulfillment.findViewById<android.widget.CheckBox>(R.id.fulfillment_checkbox).isChecked = true
        assertEquals(3, rows.rowTexts().size)
        assertTrue(lineRows[1].checked)

        shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_next)
        // Two lots with stock give two rows.
        waitFor("the lots") { fulfillment.findViewById<ListView>(R.id.fulfill_tracking_tracking_list)?.adapter?.count == 2 }
        val lots = fulfillment.findViewById<ListView>(R.id.fulfill_tracking_tracking_list)
        lots.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY))
        lots.layout(0, 0, 1000, 2000)
        // Row views reused for the other lot take that lot's entry alone.
        val lotRows = lots.adapter as com.dalmetro.boxstormmobile.adapters.FulfillTrackedItemAdapter
        // getView is handed each row view as the convert view for the other position. 0.6 typed
        // for position 1 and 0.3 for position 0 must end up in that order in values.
        lotRows.getView(1, lots.getChildAt(0), lots).findViewById<android.widget.EditText>(R.id.list_tracked_inventory_qty).setText("0.6")
        lotRows.getView(0, lots.getChildAt(1), lots).findViewById<android.widget.EditText>(R.id.list_tracked_inventory_qty).setText("0.3")
        assertEquals(listOf(0.3f, 0.6f), lotRows.values)
        shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_next)
        // The title switching to Beans shows that the credit return's tracking page is now open.
        waitFor("the return's page") { fulfillment.title == "Fulfill - Tracking for Beans" }

        // No stock of the returned item here: no rows, and Finish asks for the tracking.
        settle()
        // settle lets pending work finish first; an adapter that is still null means no rows were
        // built.
        assertEquals(null, fulfillment.findViewById<ListView>(R.id.fulfill_tracking_tracking_list).adapter)
        shadowOf(fulfillment).clickMenuItem(R.id.fulfillment_menu_finish)
        assertEquals("All tracking must be assigned before continuing", lastToast())
    }

    @Test
    fun aPartlyFulfilledOrderIsMarkedFulfilled() {
        signIn()
        val widget = item("Widget", 10)
        // 5 in stock and 3 ordered, then 1 fulfilled through api, so the order shows as Partial.
        addStock(widget, location("Main Warehouse"), 5)
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, widget, 3f))
        api.createFulfillment(com.dalmetro.boxstormmobile.dalmetro_objects.Fulfillment().apply {
            salesOrderID = order.id
            orderItemList.add(com.dalmetro.boxstormmobile.dalmetro_objects.FulfillmentItem().apply {
                orderItemID = order.salesOrderItemList!!.single().id; fulfillmentQty = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(1)
            })
        }).execute()
        val show = show(order)
        assertEquals("Partial", show.text(R.id.sales_order_show_status))
        // Its editor shows "None" for the missing PO number, which a pause leaves out of the order.
        val editing = launch(SalesOrderEditActivity::class.java, Intent(context, SalesOrderEditActivity::class.java)
            .putExtra("SALES_ORDER", api.getSalesOrder(order.id!!).execute().body()!!).putExtra("IS_NEW", false))
        // The editor shows None in place of the order's missing PO number.
        waitFor("the PO number") { editing.get().findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.sales_order_edit_customer_po_number)?.editText?.text.toString() == "None" }
        editing.pause()
        // After the pause, the model's PO number must still be null or empty.
        assertTrue(editing.get().salesOrder.customerPONumber.isNullOrEmpty())
        // Marking as fulfilled closes the order on the server without another fulfillment.
        shadowOf(show).clickMenuItem(R.id.action_mark_as_fulfilled)
        waitFor("the fulfilled order") { show.text(R.id.sales_order_show_status) == "Fulfilled" }
        assertEquals(SalesOrderStatus.FULFILLED, api.getSalesOrder(order.id!!).execute().body()!!.salesOrderStatus)
    }

    @Test
    fun paymentsByCardCashAndCheckReduceTheBalance() {
        signIn()
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, item("Desk", 600), 2f))
        val show = show(order)
        // Two desks at 600 make 1,200, and with tax the balance is 1,296.00.
        assertEquals("$1,296.00", show.text(R.id.sales_order_show_balance_amount))
        // Opens the payment screen and moves to a tab (0 card, 1 cash, 2 check). It types the
        // amount when one is given, runs fill and submits. It then waits for the Payment Created
        // toast so the next step sees the new balance.
        fun pay(tab: Int, amount: String?, fill: (PaymentActivity) -> Unit) {
            shadowOf(show).clickMenuItem(R.id.action_take_payment)
            returnFrom(show, PaymentActivity::class.java) { payment ->
                payment.findViewById<ViewPager>(R.id.payment_view_pager).currentItem = tab
                shadowOf(android.os.Looper.getMainLooper()).idle()
                amount?.let { payment.type(R.id.payment_amount, it) }
                fill(payment)
                shadowOf(payment).clickMenuItem(R.id.action_submit_payment)
            }
            waitFor("the payment") { lastToast() == "Payment Created" }
        }
        pay(0, "1000") { card ->
            shadowOf(card).clickMenuItem(R.id.action_submit_payment)
            assertEquals("Required", card.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.payment_type_card_name).error)
            card.type(R.id.payment_type_card_name, "Ann Smith")
            card.type(R.id.payment_type_card_last_four, "4242")
            card.type(R.id.payment_type_card_month, "12")
            card.type(R.id.payment_type_card_year, "2030")
        }
        // 1,296 − 1,000 leaves 296.
        waitFor("the new balance") { show.text(R.id.sales_order_show_balance_amount) == "$296.00" }
        // The cash tab comes filled with the remaining 296.00, so no amount is typed.
        pay(1, null) { cash -> assertEquals("296.00", cash.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.payment_amount).editText!!.text.toString()) }
        waitFor("the paid order") { show.text(R.id.sales_order_show_balance_amount) == "$0.00" }
        val payments = api.getSalesOrder(order.id!!).execute().body()!!.paymentList!!
        // The card payment's details show the brand and the typed last four digits; the cash
        // payment has none.
        assertEquals(listOf("Visa ****4242", null), payments.map { it.detailsString })
        assertEquals(listOf(1000f, 296f), payments.map { it.amount })
        // A lamp at 50 comes to 54 with tax, which is the amount paid by check.
        val checkOrder = order(customer("Bob's Bikes"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, item("Lamp", 50), 1f))
        val checkShow = show(checkOrder)
        shadowOf(checkShow).clickMenuItem(R.id.action_take_payment)
        returnFrom(checkShow, PaymentActivity::class.java) { payment ->
            payment.findViewById<ViewPager>(R.id.payment_view_pager).currentItem = 2
            shadowOf(android.os.Looper.getMainLooper()).idle()
            payment.type(R.id.payment_type_check_reference_number, "311")
            // Clearing the amount makes the submit fail with Required before 54 is typed.
            payment.type(R.id.payment_amount, "")
            shadowOf(payment).clickMenuItem(R.id.action_submit_payment)
            assertEquals("Required", payment.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.payment_amount).error)
            payment.type(R.id.payment_amount, "54")
            shadowOf(payment).clickMenuItem(R.id.action_submit_payment)
        }
        assertEquals("Check #311", api.getSalesOrder(checkOrder.id!!).execute().body()!!.paymentList!!.single().detailsString)
    }

    @Test
    fun printingDownloadsTheOrdersInvoiceAndPickTicket() {
        signIn()
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, item("Widget", 10), 3f))
        val show = show(order)
        // The shadow DownloadManager records each enqueued request, so requests can be counted and
        // inspected.
        val downloads = shadowOf(context.getSystemService(android.app.DownloadManager::class.java))
        // Two print actions, each expecting a PDF named after order 1001.
        listOf(R.id.action_print_invoice to "Stockroom_SO_Invoice_1001.pdf", R.id.action_print_pick_ticket to "Stockroom_SO_Pick_Ticket_1001.pdf").forEachIndexed { i, (action, file) ->
            shadowOf(show).clickMenuItem(action)
            // Each action adds one request, and the i-th request is read by its index.
            waitFor("the download") { downloads.requestCount == i + 1 }
            val request = shadowOf(downloads.getRequest(i.toLong()))
            // The download carries the signed-in session's Api-Token header.
            assertEquals(prefs.apiToken, request.requestHeaders.single { it.first == "Api-Token" }.second)
            assertTrue(request.destination.toString().endsWith(file))
            // The URL is fetched again with the same header to check the document itself, and
            // PDFBox extracts its text.
            val response = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(request.uri.toString()).header("Api-Token", prefs.apiToken!!).build()).execute()
            assertEquals("application/pdf", response.header("Content-Type"))
            val text = org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load(response.body()!!.bytes()))
            assertTrue(text, text.contains("Sales Order 1001") && text.contains("Widget"))
            // Only the pick ticket names the warehouse location.
            assertEquals(action == R.id.action_print_pick_ticket, text.contains("Main Warehouse"))
        }
        // With no such report set up on the server, nothing is downloaded.
        server.table("owner@example.com", "report").clear()
        // With the report table emptied, the invoice action runs to the end under settle and the
        // request count stays at 2.
        shadowOf(show).clickMenuItem(R.id.action_print_invoice)
        settle()
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun theOrderIsSentByEmail() {
        signIn()
        val order = order(customer("Ann's Antiques"), SalesOrderStatus.ACCEPTED, line(SalesOrderLineItemType.SALE, 1, item("Widget", 10), 1f))
        val show = show(order)
        shadowOf(show).clickMenuItem(R.id.action_send_email)
        waitFor("the email") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog's fields are the children of send_email_layout, each a TextInputLayout.
        val fields = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.send_email_layout)
        val text = { i: Int -> (fields.getChildAt(i) as com.google.android.material.textfield.TextInputLayout).editText!! }
        // The first field holds the customer's email, and the fourth a text that follows the
        // order's accepted status.
        assertEquals("ann@example.com", text(0).text.toString())
        assertEquals("Your order is accepted", text(3).text.toString())
        // The second field is the one the server stores as cc.
        text(1).setText("boss@example.com")
        tapDialogButton()
        waitFor("the sent email") { lastToast() == "Email Sent" }
        // The server records the sent message in its outbox, where its order number, cc and
        // default body are checked.
        val sent = server.outbox.single()
        assertEquals("1001", sent.get("orderNumber").asString)
        assertEquals("boss@example.com", sent.get("cc").asString)
        assertEquals("Thank you for your order.", sent.get("body").asString)
    }
}
