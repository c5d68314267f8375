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

    private fun order(customer: Customer, status: SalesOrderStatus = SalesOrderStatus.ACCEPTED, vararg lines: SalesOrderLineItem): SalesOrder =
        api.createSalesOrder(SalesOrder().apply {
            this.customer = customer
            location = DalmetroApplication.company!!.defaultLocation
            salesTax = DalmetroApplication.company!!.salesTax
            salesOrderStatus = status
            salesOrderItemList = arrayListOf(*lines)
        }.prepareForAPI()).execute().body()!!

    private fun salesOrders(): HomeActivity {
        val home = launch(HomeActivity::class.java).get()
        home.drawer.setSelection(home.drawer.getDrawerItem(Module.SALES_ORDERS), true)
        waitFor("the sales orders") { home.supportFragmentManager.findFragmentById(R.id.content_frame) is SalesOrderFragment }
        return home
    }

    private fun show(order: SalesOrder) = launch(SalesOrderShowActivity::class.java,
        Intent(context, SalesOrderShowActivity::class.java).putExtra("SALES_ORDER", api.getSalesOrder(order.id!!).execute().body()!!)).get()

    @Test
    fun theOrderListSearchesFiltersSortsPagesAndOpensAnOrder() {
        signIn()
        paidPlan()
        val ann = customer("Ann's Antiques")
        val bob = customer("Bob's Bikes")
        order(ann, SalesOrderStatus.QUOTE)
        (1..33).forEach { order(bob) }
        val home = salesOrders()
        val list = home.findViewById<RecyclerView>(R.id.sales_orders_order_list)
        waitFor("the orders") { list.adapter!!.itemCount == 34 }
        list.scrollToPosition(33)
        waitFor("the second page") { list.rowTexts().isNotEmpty() && (list.adapter as com.dalmetro.boxstormmobile.adapters.SalesOrderPagedListAdapter).currentList!![33] != null }

        home.type(R.id.sales_orders_search_input, "ann")
        waitFor("the search") { list.adapter!!.itemCount == 1 }
        assertTrue(list.rowTexts().single(), list.rowTexts().single().let { it.startsWith("1001 ") && it.contains("Ann's Antiques") })
        home.type(R.id.sales_orders_search_input, "1002")
        waitFor("the number search") { list.adapter!!.itemCount == 1 && list.rowTexts().single().contains("Bob's Bikes") }
        home.type(R.id.sales_orders_search_input, "")
        home.findViewById<Spinner>(R.id.sales_orders_status_filter).setSelection(2)
        waitFor("the quotes") { list.adapter!!.itemCount == 1 }
        home.findViewById<Spinner>(R.id.sales_orders_date_filter).setSelection(1)
        home.findViewById<Spinner>(R.id.sales_orders_status_filter).setSelection(1)
        waitFor("today's orders") { list.adapter!!.itemCount == 34 && home.findViewById<Spinner>(R.id.sales_orders_date_filter).selectedItem == "Today" }
        home.findViewById<Spinner>(R.id.sales_orders_sort_filter).setSelection(2)
        waitFor("the orders by number") { list.scrollToPosition(0); list.rowTexts().firstOrNull()?.startsWith("1001 ") == true }
        home.click(R.id.sales_orders_lock_button)
        tapDialogButton()
        assertEquals("Number", prefs.salesOrderSortOption.value)
        assertEquals("Today", prefs.salesOrderDateOption.value)

        list.clickRow(0)
        waitFor("the order") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals("1001", (opened.getSerializableExtra("SALES_ORDER") as SalesOrder).number)
    }

    @Test
    fun aNewOrderIsMadeThroughItsFourTabsAndThePickers() {
        signIn()
        paidPlan()
        customer("Ann's Antiques")
        newItem("Widget") { price = Money(10) }
        val home = salesOrders()
        shadowOf(home).clickMenuItem(R.id.action_new_sales_order)
        val started = shadowOf(home).nextStartedActivityForResult
        val editor = launch(SalesOrderEditActivity::class.java, started.intent).get() as SalesOrderEditActivity
        waitFor("the next number") { editor.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.sales_order_edit_number)?.editText?.text.toString() == "1001" }
        waitFor("the pickers") { editor.text(R.id.sales_order_edit_tax) == "State Sales Tax" && editor.text(R.id.sales_order_edit_location) == "Main Warehouse" }

        editor.click(R.id.sales_order_edit_customer_line)
        returnFrom(editor, CustomerActivity::class.java) { it.findViewById<ListView>(R.id.location_location_list).clickRow("Ann's Antiques") }
        assertEquals("Net 30", editor.text(R.id.sales_order_edit_payment_terms))
        editor.click(R.id.sales_order_edit_payment_term_line)
        returnFrom(editor, PaymentTermActivity::class.java) { it.findViewById<ListView>(R.id.location_location_list).clickRow("Net 15") }
        editor.click(R.id.sales_order_edit_tax_line)
        returnFrom(editor, TaxActivity::class.java) { it.findViewById<ListView>(R.id.location_location_list).clickRow("County Tax") }
        editor.findViewById<Spinner>(R.id.sales_order_edit_sales_rep).setSelection(2)
        editor.type(R.id.sales_order_edit_customer_po_number, "PO-7")

        val pager = editor.findViewById<ViewPager>(R.id.sales_order_edit_view_pager)
        pager.currentItem = 1
        waitFor("the items tab") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_sale) != null }
        editor.click(R.id.sales_order_edit_sale)
        waitFor("the line menu") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_credit_return).isEnabled }
        editor.click(R.id.sales_order_edit_sale)
        returnFrom(editor, ItemActivity::class.java) { picker ->
            val items = picker.findViewById<RecyclerView>(R.id.item_item_list)
            waitFor("the items") { items.adapter!!.itemCount == 1 }
            items.clickRow(0)
            returnFrom(picker, LineItemActivity::class.java) { line ->
                line.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.line_item_edit_quantity).editText!!.setText("2")
                line.focus(R.id.line_item_edit_discount).setText("10")
                shadowOf(line).clickMenuItem(R.id.action_save)
            }
        }
        editor.click(R.id.sales_order_edit_sale)
        waitFor("the line menu") { editor.findViewById<FloatingActionButton>(R.id.sales_order_edit_misc_sale).isEnabled }
        editor.click(R.id.sales_order_edit_misc_sale)
        returnFrom(editor, LineItemActivity::class.java) { line ->
            waitFor("the units") { line.findViewById<Spinner>(R.id.line_item_edit_uom).adapter != null }
            line.type(R.id.line_item_edit_description, "Delivery")
            line.focus(R.id.line_item_edit_price).setText("15")
            shadowOf(line).clickMenuItem(R.id.action_save)
        }
        assertEquals(2, editor.findViewById<RecyclerView>(R.id.sales_order_edit_line_item_list).adapter!!.itemCount)

        pager.currentItem = 2
        waitFor("the address tab") { editor.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to)?.isEnabled == true }
        editor.findViewById<Switch>(R.id.sales_order_edit_use_customer_ship_to).isChecked = false
        editor.type(R.id.sales_order_edit_ship_to_street, "9 Wharf St")
        pager.currentItem = 3
        waitFor("the notes tab") { editor.findViewById<android.widget.EditText>(R.id.sales_order_edit_notes)?.isEnabled == true }
        editor.type(R.id.sales_order_edit_notes, "Leave at the back door")
        pager.currentItem = 0
        waitFor("the general tab") { editor.findViewById<android.view.View>(R.id.sales_order_edit_tax) != null }
        assertEquals("County Tax", editor.text(R.id.sales_order_edit_tax))
        assertEquals("1001", editor.salesOrder.number)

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
        assertEquals("1 Main St", saved.addressBillTo!!.street)
        assertEquals("9 Wharf St", saved.addressShipTo!!.street)
        assertEquals("Leave at the back door", saved.notes)
        val lines = saved.salesOrderItemList!!.sortedBy { it.lineNumber }
        assertEquals(listOf(18f, 15f), lines.map { it.total })
        assertEquals(0.1f, lines[0].discount!!, 0.0001f)
        assertEquals(33.83f, saved.grandTotal!!, 0.001f)
    }
}
