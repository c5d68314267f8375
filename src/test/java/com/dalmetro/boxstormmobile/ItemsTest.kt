/*
 * Drives the item screens in Robolectric. The tests cover the item list's search, sort, sort lock
 * and code lookup, and creating kit and inventory items through the type dialog and tabbed editor.
 * They also cover an item's page with stock per location and image, editing and deleting, the item
 * picker used for sales order lines and kit components, and the location picker. Each test signs
 * in and makes its items and vendors through api. It then drives views, menus, dialogs and
 * recorded intents by hand and confirms the outcome on screen or from the server.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.constants.ItemSortType
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.Tag
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.data_types.Money
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.tabs.TabLayout
import com.hootsuite.nachos.NachoTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.Serializable

class ItemsTest : AppTest() {
    private fun itemList(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.item_item_list)

    /**
     * Keeps the text before the first space of each row, so any text after the name is dropped; a
     * name with a space such as "Bolt Pack" would come back as "Bolt".
     */
    private fun names(list: RecyclerView) = list.rowTexts().map { it.substringBefore(" ") }

    @Test
    fun theItemListSearchesSortsLocksItsSortAndOpensItemsAndScannedCodes() {
        signIn()
        val widget = newItem("Widget") { sku = "W-1"; tagList = setOf(Tag("blue")) }
        newItem("Gadget") { description = "round" }
        newItem("Bolt")
        val home = launch(HomeActivity::class.java).get()
        val list = itemList(home)
        waitFor("the items") { list.adapter!!.itemCount == 3 }

        // A tag matches: only Widget carries blue.
        home.type(R.id.item_search, "blue")
        waitFor("the tag search") { names(list) == listOf("Widget") }
        // The description matches regardless of case.
        home.type(R.id.item_search, "ROUND")
        waitFor("the text search") { names(list) == listOf("Gadget") }
        home.type(R.id.item_search, "")
        val sort = home.findViewById<Spinner>(R.id.item_sort_filter)
        // The sort is chosen by the position of "Name" among the sort type's display strings.
        sort.setSelection(ItemSortType.stringValues().indexOf("Name"))
        waitFor("the sorted list") { names(list) == listOf("Bolt", "Gadget", "Widget") }
        // Locking the sort and confirming stores it in the preferences.
        home.click(R.id.item_lock_button)
        tapDialogButton()
        assertEquals(ItemSortType.NAME, prefs.itemSortOption)

        // After the name sort, row 1 is Gadget; the started item page carries its id, checked
        // against the server by name, with -1 as the fallback when the extra is absent.
        list.clickRow(1)
        val show = nextStarted()!!
        assertEquals(ItemShowActivity::class.java.name, show.component!!.className)
        assertEquals(names(list)[1], api.getItem(show.getIntExtra("ITEM_ID", -1)).execute().body()!!.name)

        val search = home.findViewById<EditText>(R.id.item_search)
        // A submitted item code, in any letter case, opens that item at once and empties the
        // search box.
        search.setText("ItemID${widget.id}")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("the scanned item") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(widget.id, nextStarted()!!.getIntExtra("ITEM_ID", -1))
        assertEquals("", search.text.toString())

        // An id with no item gives a toast instead.
        search.setText("itemid999")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("the refusal") { lastToast() == "Unable to find item 999" }
    }

    @Test
    fun aNewItemIsMadeThroughTheTypeDialogAndTheEditorsTabs() {
        signIn()
        val vendor = api.createVendor(Vendor().apply { displayName = "Parts Co" }).execute().body()!!
        val home = launch(HomeActivity::class.java).get()
        // No items exist yet, so the empty list's button is shown.
        waitFor("the empty list") { home.findViewById<android.view.View>(R.id.no_items_button).isShown }
        home.click(R.id.no_items_button)
        // The radio buttons are taken to follow the order of ItemType.values(), so the kit's index
        // selects its button.
        val options = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.dialog_select_item_type_options)
        (options.getChildAt(ItemType.values().indexOf(ItemType.KIT)) as RadioButton).isChecked = true
        tapDialogButton()
        val start = nextStarted()!!
        assertEquals(ItemType.KIT, start.getSerializableExtra("ITEM_TYPE"))
        assertTrue(start.getBooleanExtra("IS_NEW", false))

        // Bolt is made only after the empty-list check, so it could not hide that button.
        val bolt = newItem("Bolt") { price = Money(2) }
        val editor = launch(ItemEditActivity::class.java, start).get()
        assertEquals("New Kit Item", editor.title)
        val tabs = editor.findViewById<TabLayout>(R.id.item_edit_tabs)
        // A kit gets a Kit Items tab beside General.
        assertEquals(listOf("General", "Kit Items"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitFor("the units") { editor.findViewById<Spinner>(R.id.item_edit_uom_spinner).selectedItem == "Each" }
        editor.type(R.id.item_edit_name_input, "Bolt Pack")
        // The trailing comma and space end the chip, and the tag is saved as "hardware".
        editor.findViewById<NachoTextView>(R.id.item_edit_tag_view).setText("hardware, ")
        // The vendor is set on the model directly, with the object and its id both filled in.
        editor.model.item!!.apply { this.vendor = vendor; vendorId = vendor.id!!.toLong() }

        editor.findViewById<ViewPager>(R.id.item_edit_view_pager).currentItem = 1
        waitFor("the kit tab") { editor.findViewById<android.view.View>(R.id.item_edit_kit_fab) != null }
        // Each component is added through the fab, which starts the item picker for a result; the
        // test returns the component as that result.
        listOf(newItem("Nut"), newItem("Washer"), bolt).forEach { component ->
            editor.click(R.id.item_edit_kit_fab)
            val pick = shadowOf(editor).nextStartedActivityForResult
            assertEquals(ItemActivity::class.java.name, pick.intent.component!!.className)
            shadowOf(editor).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent(pick.intent).putExtra("ITEM", component as Serializable))
        }
        // Deleting the first line, then the one that followed it, leaves the last.
        val kitRows = editor.findViewById<RecyclerView>(R.id.item_edit_kit_items)
        repeat(2) {
            kitRows.rowTexts()
            kitRows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.list_kit_item_menu).performClick()
            val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
            // The delete entry's listener is called directly on the latest popup menu.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_delete))
        }
        // Of Nut, Washer and Bolt, only Bolt is left.
        assertEquals(1, kitRows.adapter!!.itemCount)

        shadowOf(editor).clickMenuItem(R.id.action_save)
        waitFor("the saved item") { editor.isFinishing }
        // The saved item is found by name and must be the only match.
        val saved = api.getItemByName("Bolt Pack").blockingFirst().list!!.single()
        assertEquals(listOf("hardware"), saved.tagList!!.map { it.name })
        assertEquals("Parts Co", saved.vendor!!.displayName)
        assertEquals("Bolt", saved.kitItemList!!.single().item!!.name)
        assertEquals("Each", saved.defaultUom!!.name)
        // The saved price is 2, the same as Bolt's.
        assertEquals(Money(2), saved.price)

        // An inventory item gets a Locations tab, and the wait also needs the editor's location
        // map loaded.
        val inventory = launch(ItemEditActivity::class.java, Intent(context, ItemEditActivity::class.java)
            .putExtra("ITEM", com.dalmetro.boxstormmobile.dalmetro_objects.Item()).putExtra("IS_NEW", true).putExtra("ITEM_TYPE", ItemType.INVENTORY)).get()
        inventory.findViewById<ViewPager>(R.id.item_edit_view_pager).currentItem = 1
        waitFor("the locations tab") { inventory.findViewById<android.view.View>(R.id.item_edit_location_fab) != null && inventory.locationMap.isNotEmpty() }
        inventory.click(R.id.item_edit_location_fab)
        pick(picker(inventory), "Shelf B")
        // Picking Shelf B records one location whose parent is the root Main Warehouse.
        assertEquals("Main Warehouse", inventory.model.item!!.itemLocationList!!.single().parentLocation!!.name)
        inventory.click(R.id.item_edit_location_fab)
        val roots = picker(inventory).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // With that root taken, the picker offers only Storefront.
        waitFor("the roots still free") { roots.rowTexts() == listOf("Storefront") }
    }

    @Test
    fun anItemShowsItsDetailsStockPerLocationAndImage() {
        signIn()
        val item = newItem("Widget") {
            sku = "W-1"
            tagList = setOf(Tag("blue"), Tag("metal"))
            // The image is an 8 by 8 bitmap sent inline as a base64 data URL and marked as the
            // default.
            imageLinkList = setOf(com.dalmetro.boxstormmobile.dalmetro_objects.ImageLink().apply { url = "data:image/jpeg;base64," + com.dalmetro.boxstormmobile.util.AppUtil.base64Encode(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)); defaultFlag = true })
        }
        addStock(item, location("Main Warehouse|Aisle 1|Shelf A"), 4)
        addStock(item, location("Storefront"), 2)
        val show = launch(ItemShowActivity::class.java, Intent(context, ItemShowActivity::class.java).putExtra("ITEM_ID", item.id)).get()
        waitFor("the item") { show.text(R.id.item_show_name) == "Widget" }
        assertEquals("W-1", show.text(R.id.item_show_sku))
        assertEquals("blue, metal", show.text(R.id.item_show_tags_list))
        val stock = show.findViewById<LinearLayout>(R.id.item_show_inventory_list)
        // There is one row per location, shown as a "|" path, plus a total of 4 + 2 = 6.
        waitFor("the stock") { stock.childCount == 3 }
        assertEquals(listOf("Main Warehouse|Aisle 1|Shelf A 4 ea", "Storefront 2 ea", "Total 6 ea"), (0 until 3).map { allTexts(stock.getChildAt(it)) })

        show.click(R.id.item_show_image)
        val image = nextStarted()!!
        // The image URL sits under the server's images path, which is its API address without the
        // trailing "api/".
        assertTrue(image.getStringExtra("extraImageURL")!!.startsWith(server.url.removeSuffix("api/") + "images/"))
        val screen = launch(ImageActivity::class.java, image).get()
        assertEquals("Widget", screen.title)
        // The photo view gets a drawable, so the image was loaded.
        assertNotNull(screen.findViewById<PhotoView>(R.id.image_photo).drawable)
    }

    @Test
    fun anItemIsEditedAndDeleted() {
        signIn()
        val item = newItem("Widget") { notes = "old" }
        val show = launch(ItemShowActivity::class.java, Intent(context, ItemShowActivity::class.java).putExtra("ITEM_ID", item.id)).get()
        waitFor("the item") { show.text(R.id.item_show_name) == "Widget" }
        // Edit starts the editor for a result; the test launches it from the recorded intent.
        shadowOf(show).clickMenuItem(R.id.action_item_edit)
        val edit = shadowOf(show).nextStartedActivityForResult
        val editor = launch(ItemEditActivity::class.java, edit.intent).get()
        waitFor("the form") { editor.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.item_edit_notes_input).editText!!.text.toString() == "old" }
        editor.type(R.id.item_edit_notes_input, "new notes")
        editor.type(R.id.item_edit_name_input, "Widget XL")
        // Unsaved changes add "*" to the title.
        assertEquals("Widget XL*", editor.title)
        // A weight on its way to a number is taken as it is typed.
        editor.type(R.id.item_edit_weight_input, ".")
        editor.type(R.id.item_edit_weight_input, "2.5")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        waitFor("the saved item") { editor.isFinishing }
        // Returning OK to the item page makes it show the new details.
        shadowOf(show).receiveResult(edit.intent, android.app.Activity.RESULT_OK, Intent())
        waitFor("the new details") { show.text(R.id.item_show_name) == "Widget XL" && show.text(R.id.item_show_notes) == "new notes" }
        // compareTo ignores scale, so 2.5 matches however the server stores it.
        assertEquals(0, java.math.BigDecimal("2.5").compareTo(api.getItem(item.id!!).execute().body()!!.weight))

        shadowOf(show).clickMenuItem(R.id.action_delete)
        // The delete confirmation names the item.
        assertTrue(dialogText().contains("Widget XL"))
        tapDialogButton()
        waitFor("the deletion") { show.isFinishing }
        // After deletion the server answers 404 for the item.
        assertEquals(404, api.getItem(item.id!!).execute().code())
    }

    @Test
    fun theItemPickerStartsTheLineEditorOrGivesAKitComponent() {
        signIn()
        // Widget's price of 5 is expected on the sales line.
        val widget = newItem("Widget") { price = com.dalmetro.boxstormmobile.data_types.Money(5) }
        newItem("Bundle", ItemType.KIT)
        val line = com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem().apply {
            salesOrderItemType = com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType.SALE
            lineNumber = 1
        }
        val shelf = location("Main Warehouse|Aisle 1|Shelf A")
        // The picker gets the sales order line and the locations to offer.
        val picker = launch(ItemActivity::class.java, Intent(context, ItemActivity::class.java)
            .putExtra("SALES_ORDER_LINE_ITEM", line).putExtra("ALL_LOCATIONS_LIST", arrayOf(shelf))).get()
        val list = picker.findViewById<RecyclerView>(R.id.item_item_list)
        waitFor("the items") { list.adapter!!.itemCount == 2 }
        // A partial, lower-case query finds Widget.
        picker.type(R.id.item_search, "widg")
        waitFor("the search") { names(list) == listOf("Widget") }
        // Picking an item for a line starts the line editor for a result, with the item's id and
        // its price as a Float filled in.
        list.clickRow(0)
        waitFor("the line editor") { shadowOf(picker).peekNextStartedActivityForResult() != null }
        val editor = shadowOf(picker).nextStartedActivityForResult
        val picked = editor.intent.getSerializableExtra("SALES_ORDER_LINE_ITEM") as com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
        assertEquals(widget.id, picked.itemId)
        assertEquals(5f, picked.price)
        // When the editor returns OK, the picker also returns OK and finishes.
        shadowOf(picker).receiveResult(editor.intent, android.app.Activity.RESULT_OK, Intent().putExtra("SALES_ORDER_LINE_ITEM", picked))
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertTrue(picker.isFinishing)

        // In kit mode the picker returns an item instead of editing a line.
        val kitScreen = launch(ItemActivity::class.java, Intent(context, ItemActivity::class.java).putExtra("KitItemList", true))
        val kit = kitScreen.get()
        // An open scanner lets the camera go while the screen is away, and takes it again on return.
        kit.findViewById<android.view.View>(R.id.item_container).translationY = -100f
        kit.click(R.id.item_scan_button)
        assertTrue(scanner(kit).isPreviewActive)
        kitScreen.pause()
        assertFalse(scanner(kit).isPreviewActive)
        kitScreen.resume()
        assertTrue(scanner(kit).isPreviewActive)
        val kitList = kit.findViewById<RecyclerView>(R.id.item_item_list)
        // The kit Bundle is left out, so only Widget is listed.
        waitFor("the items without kits") { names(kitList) == listOf("Widget") }
        val search = kit.findViewById<EditText>(R.id.item_search)
        // Submitting the kit's code is refused with a toast.
        search.setText("itemid${api.getItemByName("Bundle").blockingFirst().list!!.single().id}")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("the refusal") { lastToast() == context.getString(R.string.error_kit_item_on_kits) }
        // Clearing the search brings the list back.
        search.setText("")
        waitFor("the items again") { names(kitList) == listOf("Widget") }
        // Tapping Widget finishes with it as the result's ITEM.
        kitList.clickRow(0)
        waitFor("the component") { kit.isFinishing }
        assertEquals("Widget", (shadowOf(kit).resultIntent.getSerializableExtra("ITEM") as com.dalmetro.boxstormmobile.dalmetro_objects.Item).name)
    }

    @Test
    fun theLocationPickerListsSearchesAndGivesTheRootLocation() {
        signIn()
        // The roots come straight from the server and go in the intent.
        val roots = api.getLocations(0).execute().body()!!.list!!
        val picker = launch(LocationActivity::class.java, Intent(context, LocationActivity::class.java).putExtra("ROOT_LOCATIONS_LIST", roots)).get()
        val list = picker.findViewById<android.widget.ListView>(R.id.location_location_list)
        fun rows() = (0 until list.adapter.count).map { allTexts(list.adapter.getView(it, null, list)) }
        assertEquals(listOf("Main Warehouse", "Storefront"), rows())
        val toolbar = picker.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The search action is expanded from the toolbar before its query is set.
        toolbar.menu.performIdentifierAction(R.id.action_search, 0)
        (toolbar.menu.findItem(R.id.action_search).actionView as androidx.appcompat.widget.SearchView).setQuery("STORE", false)
        // The filter ignores case: "STORE" matches Storefront.
        assertEquals(listOf("Storefront"), rows())
        // Tapping a row returns that location as the result.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("Storefront", (shadowOf(picker).resultIntent.getSerializableExtra("LOCATION") as com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location).name)
    }
}
