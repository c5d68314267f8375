/*
 * Drives the inventory screens in Robolectric, covering several flows: adding and removing tracked
 * stock from an item's page; the location picker's tree, search, code lookup and camera scan; and
 * the scan list's rows, batch add and two-step move. Each test signs in, creates its own items and
 * drives views, menus, dialogs and recorded intents by hand. It then reads the outcome back from
 * the server through api. The tests expect a location tree where Main Warehouse holds Aisle 1
 * (Shelf A, Shelf B) and Aisle 2, and Storefront holds Back Room. Paths are written with "|" when
 * looked up and shown with "->" on screen.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType
import com.dalmetro.boxstormmobile.fragments.ScanFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

class InventoryTest : AppTest() {
    /**
     * Gives the item's total at the location from the first inventory event the api returns for
     * that pair. It falls back to zero when there is no event or the event has no total, and a
     * null body or list throws. Callers use compareTo because BigDecimal equals also weighs scale,
     * so 3 and 3.00 are not equal.
     */
    private fun stockAt(item: Item, location: Location): BigDecimal =
        api.getInventoryEvents(item.id!!, true, 0.00001, location.id).execute().body()!!.list!!.firstOrNull()?.totalLocationQty?.value ?: BigDecimal.ZERO

    /**
     * Hands the code straight to the scanner's decode callback as a QR result with no raw bytes or
     * points, so a scan is tested without a camera.
     */
    private fun decode(holder: Any, code: String) {
        scanner(holder).decodeCallback.onDecoded(Result(code, null, null, BarcodeFormat.QR_CODE))
    }

    @Test
    fun anInventoryEventAddsTrackedStockAtThePickedLocation() {
        signIn()
        val item = newItem("Widget") { trackingTypeList = setOf(TrackingType().apply { name = "Lot"; trackingDataType = TrackingDataTypeConst.TEXT }) }
        val show = launch(ItemShowActivity::class.java, Intent(context, ItemShowActivity::class.java).putExtra("ITEM_ID", item.id)).get()
        waitFor("the item") { show.text(R.id.item_show_name) == "Widget" }
        // Opening the inventory menu and tapping Add only records a start for result; the test
        // takes that recorded intent and launches the event screen itself.
        show.click(R.id.fab_inventory_show)
        show.click(R.id.fab_inventory_add)
        val start = shadowOf(show).nextStartedActivityForResult.intent
        assertEquals(InventoryEventType.ADD, start.getSerializableExtra("INVENTORY_EVENT_TYPE"))

        val event = launch(InventoryEventActivity::class.java, start).get()
        assertEquals("Widget - Add", event.title)
        waitFor("the default location") { event.text(R.id.inventory_event_to_location) == "Main Warehouse" }
        event.click(R.id.inventory_event_to_location)
        // Picking Shelf A replaces the default root with the full path from the root.
        pick(picker(event), "Shelf A")
        assertEquals("Main Warehouse->Aisle 1->Shelf A", event.text(R.id.inventory_event_to_location))
        // Three taps take the quantity to the 3 that is checked in stock below.
        event.click(R.id.inventory_event_quantity_more)
        event.click(R.id.inventory_event_quantity_more)
        event.click(R.id.inventory_event_quantity_more)
        // The first save is refused because the required Lot field is empty, and its error shows
        // on the first tracking field.
        shadowOf(event).clickMenuItem(R.id.action_save)
        val lot = event.findViewById<LinearLayout>(R.id.inventory_event_tracking_list).getChildAt(0) as TextInputLayout
        assertEquals("Required", lot.error)
        lot.editText!!.setText("L-7")
        shadowOf(event).clickMenuItem(R.id.action_save)
        // Stock is read only once the screen is finishing, that is after the save went through.
        waitFor("the event") { event.isFinishing }
        val shelf = location("Main Warehouse|Aisle 1|Shelf A")
        assertEquals(0, BigDecimal(3).compareTo(stockAt(item, shelf)))
        // single() also checks that exactly one event exists at the shelf, and its one tracking
        // log must hold the lot typed above.
        val logs = api.getInventoryEvents(item.id!!, true, 0.00001, shelf.id).execute().body()!!.list!!.single().trackingLogList
        assertEquals("L-7", logs.single().trackingValue)

        // Intent(start) copies the add intent, and the second putExtra replaces its type, so the
        // same item opens as a removal.
        val remove = launch(InventoryEventActivity::class.java, Intent(start).putExtra("INVENTORY_EVENT_TYPE", InventoryEventType.REMOVE)).get()
        waitFor("the default source") { remove.text(R.id.inventory_event_from_location) == "Main Warehouse" }
        remove.click(R.id.inventory_event_from_location)
        pick(picker(remove), "Shelf A")
        // The source shows the 3 units the add put on Shelf A.
        waitFor("the quantity there") { remove.text(R.id.inventory_event_from_inventory) == "3 ea" }
    }

    @Test
    fun thePickerShowsATreeSearchesAndTakesLocationCodes() {
        signIn()
        val item = newItem("Widget")
        // The item itself goes in the intent, so the event screen opens without the item page; the
        // controller is kept to re-create the screen later.
        val start = Intent(context, InventoryEventActivity::class.java).putExtra("ITEM", item).putExtra("INVENTORY_EVENT_TYPE", InventoryEventType.CYCLE)
        val screen = launch(InventoryEventActivity::class.java, start)
        val event = screen.get()
        waitFor("the default location") { event.text(R.id.inventory_event_to_location) == "Main Warehouse" }
        event.click(R.id.inventory_event_to_location)
        val picker = picker(event)
        val list = picker.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the roots") { list.rowTexts() == listOf("Main Warehouse", "Storefront") }
        list.rowTexts()
        // Tapping the first row's icon expands Main Warehouse, so its two aisles appear between it
        // and Storefront.
        list.getChildAt(0).findViewById<android.view.View>(R.id.list_picker_icon).performClick()
        assertEquals(listOf("Main Warehouse", "Aisle 1", "Aisle 2", "Storefront"), list.rowTexts())

        // An unsubmitted query filters as typed and ignores case; matches show as full paths, and
        // the shelves under Aisle 1 match too.
        picker.searchView!!.setQuery("aisle 1", false)
        waitFor("the search") { list.rowTexts() == listOf("Main Warehouse->Aisle 1", "Main Warehouse->Aisle 1->Shelf A", "Main Warehouse->Aisle 1->Shelf B") }

        // A submitted query of this form is taken as a location code, and an id with no location
        // gives a toast instead of a pick.
        picker.searchView!!.setQuery("locid999", true)
        waitFor("the refusal") { lastToast() == "Unable to find location 999" }

        // The camera the picker asked for, once granted, gives it a scanner; a pick lets the camera go.
        val asked = shadowOf(event).lastRequestedPermission
        shadowOf(context).grantPermissions(*asked.requestedPermissions)
        // Android's PERMISSION_GRANTED is 0, so the all-zero array reports each requested
        // permission as granted.
        event.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        picker.requireView().findViewById<android.view.View>(R.id.location_scanner).translationY = -100f
        picker.toolbar.menu.performIdentifierAction(R.id.location_scan_button, 0)
        assertTrue(scanner(picker).isPreviewActive)
        val backRoom = location("Storefront|Back Room")
        // A submitted code with the upper-case prefix picks the location at once and closes the
        // picker, which stops the preview.
        picker.searchView!!.setQuery("LOCID${backRoom.id}", true)
        waitFor("the scanned location") { event.text(R.id.inventory_event_to_location) == "Storefront->Back Room" }
        assertFalse(scanner(picker).isPreviewActive)

        // A picker the system re-creates, as on a rotation, has no one to give a pick to and closes.
        event.click(R.id.inventory_event_to_location)
        picker(event)
        val again = screen.recreate().get()
        // Idling the main looper runs pending fragment work, so the closed picker is gone before
        // the lookup by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("Recycler Dialog"))
    }

    @Test
    fun theScanListAddsRowsRaisesQuantitiesEditsAndClears() {
        signIn()
        val widget = newItem("Widget") { sku = "W-1" }
        val bolt = newItem("Bolt")
        newItem("Bolt Pack")
        val seeds = newItem("Seeds") { trackingTypeList = setOf(TrackingType().apply { name = "Lot"; trackingDataType = TrackingDataTypeConst.TEXT }) }
        val home = launch(HomeActivity::class.java).get()
        home.drawer.setSelection(home.drawer.getDrawerItem(Module.SCAN), true)
        waitFor("the scan screen") { home.supportFragmentManager.findFragmentById(R.id.content_frame) is ScanFragment }
        val input = home.findViewById<EditText>(R.id.scanItemText)
        val rows = home.findViewById<ListView>(R.id.scanListView)
        // Builds each row straight from the adapter, so rows are read without a layout pass.
        fun rowTexts() = (0 until rows.adapter.count).map { allTexts(rows.adapter.getView(it, null, rows)) }

        input.setText("W-1")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitFor("the first row") { rows.adapter.count == 1 }
        // The same SKU in lower case through the add button raises the existing row to 2 instead
        // of adding a row.
        input.setText("w-1")
        home.click(R.id.addItemButton)
        waitFor("a second widget") { rowTexts() == listOf("Widget 2") }
        // A decoded code reaches the same list as typed input, adding Bolt with quantity 1.
        decode(home.supportFragmentManager.findFragmentById(R.id.content_frame)!!, "itemid${bolt.id}")
        waitFor("the bolt") { rowTexts() == listOf("Widget 2", "Bolt 1") }
        input.setText("nothing")
        // Tab submits too, and text that matches no item gives a toast naming it.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        waitFor("the refusal") { lastToast() == "No items for\nnothing" }

        // Tapping Bolt's row opens a quantity dialog; 5 replaces the quantity rather than adding
        // to it, taking Bolt from 1 to 5.
        rows.adapter.getView(1, null, rows).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.quantity).setText("5")
        tapDialogButton()
        assertEquals(listOf("Widget 2", "Bolt 5"), rowTexts())

        // A tracked item asks for its lot: Back leaves the scanner usable, and Save adds a row whose lot shows even in a reused row.
        input.setText("itemid${seeds.id}")
        home.click(R.id.addItemButton)
        waitFor("the lot") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.findViewById<android.view.View>(R.id.addItemButton).isEnabled)
        home.click(R.id.addItemButton)
        waitFor("the lot again") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        (org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.trackingLayout).getChildAt(0) as TextInputLayout).editText!!.setText("L-9")
        tapDialogButton()
        waitFor("the seeds") { rows.adapter.count == 3 }
        // Row 0's view is passed back as the convert view for row 2, so the untracked widget row
        // is rebound for the seeds and must still show the lot label.
        val reused = rows.adapter.getView(2, rows.adapter.getView(0, null, rows), rows)
        assertEquals(android.view.View.VISIBLE, reused.findViewById<android.view.View>(R.id.lblTracking).visibility)

        // Confirming the clear empties the list while the widget stays on the server, so clearing
        // touches only the scan list.
        shadowOf(home).clickMenuItem(R.id.action_clear)
        tapDialogButton()
        assertEquals(0, rows.adapter.count)
        assertEquals(widget.id, api.getItem(widget.id!!).execute().body()!!.id)
    }

    @Test
    fun scannedItemsGetBatchEventsAndAreMovedInTwoSteps() {
        signIn()
        val widget = newItem("Widget")
        val bolt = newItem("Bolt")
        val screen = launch(HomeActivity::class.java)
        val home = screen.get()
        home.drawer.setSelection(home.drawer.getDrawerItem(Module.SCAN), true)
        waitFor("the scan screen") { home.supportFragmentManager.findFragmentById(R.id.content_frame) is ScanFragment }
        // With the scan list empty, Add is refused with a toast.
        home.click(R.id.fab_inventory_show)
        home.click(R.id.fab_inventory_add)
        assertEquals(context.getString(R.string.mustScanItems), lastToast())
        val input = home.findViewById<EditText>(R.id.scanItemText)
        listOf(widget, bolt).forEach {
            input.setText("itemid${it.id}")
            home.click(R.id.addItemButton)
            waitFor("${it.name}") { home.scanModel.scanEntries.any { entry -> entry.itemID == it.id } }
        }

        home.click(R.id.fab_inventory_add)
        waitFor("the add screen") { home.title == "Add Inventory" }
        val events = home.findViewById<ListView>(R.id.item_show_inventory_list)
        waitFor("the default location") { (0 until events.adapter.count).all { allTexts(events.adapter.getView(it, null, events)).contains("Main Warehouse") } }
        events.performItemClick(events.adapter.getView(0, null, events), 0, 0)
        // The picker is looked up in the fragment manager that holds the content fragment.
        pick(picker(home, home.supportFragmentManager.findFragmentById(R.id.content_frame)!!.parentFragmentManager), "Storefront")
        // Both items end at Storefront though only the first row was picked, so the dialog
        // confirmed here carries the pick to the other row too.
        tapDialogButton()
        shadowOf(home).clickMenuItem(R.id.action_save)
        // A saved batch clears the scan list and returns to the scan screen; each item then holds
        // 1 unit at Storefront.
        waitFor("the events") { home.scanModel.scanEntries.isEmpty() && home.supportFragmentManager.findFragmentById(R.id.content_frame) is ScanFragment }
        val storefront = location("Storefront")
        assertEquals(0, BigDecimal.ONE.compareTo(stockAt(widget, storefront)))
        assertEquals(0, BigDecimal.ONE.compareTo(stockAt(bolt, storefront)))

        home.findViewById<EditText>(R.id.scanItemText).setText("itemid${widget.id}")
        home.click(R.id.addItemButton)
        waitFor("the widget") { home.scanModel.scanEntries.size == 1 }
        home.click(R.id.fab_inventory_show)
        home.click(R.id.fab_inventory_move)
        // Move first asks for a source, here Storefront, and only after Next for a destination.
        waitFor("the source step") { home.title == "Move: Source" }
        val source = home.findViewById<ListView>(R.id.item_show_inventory_list)
        source.performItemClick(source.adapter.getView(0, null, source), 0, 0)
        pick(picker(home, home.supportFragmentManager.findFragmentById(R.id.content_frame)!!.parentFragmentManager), "Storefront")
        shadowOf(home).clickMenuItem(R.id.action_next)
        waitFor("the destination step") { home.title == "Move: Destination" }
        // The system re-creates the screen, as on a rotation; the destination step comes back as it was.
        val again = screen.recreate().get()
        waitFor("the destination step again") { again.title == "Move: Destination" }
        // No destination is picked, so saving on the re-created screen sends the unit to the
        // default, Main Warehouse.
        shadowOf(again).clickMenuItem(R.id.action_save)
        waitFor("the move") { again.supportFragmentManager.findFragmentById(R.id.content_frame) is ScanFragment }
        // Storefront drops to 0 and Main Warehouse has 1, so the unit was moved rather than
        // copied.
        assertEquals(0, BigDecimal.ZERO.compareTo(stockAt(widget, storefront)))
        assertEquals(0, BigDecimal.ONE.compareTo(stockAt(widget, location("Main Warehouse"))))
    }
}
