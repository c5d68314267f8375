/*
 * Shows one item's details in a scrolling screen that is fed by ItemShowViewModel. onCreate binds
 * the views and wires pull-to-refresh and the network-state spinner. It then sets up the inventory
 * FAB, subscribes to the item and inventoryEvents LiveData, and only then hands ITEM_ID from the
 * intent to the viewmodel. Each item emission toggles the inventory sections by item type and
 * fills the fields, and each events emission rebuilds the per-location list with a total row. The
 * edit and inventory-event screens are started for result, and an OK result from either asks the
 * viewmodel to refresh the item.
 */
package com.dalmetro.boxstormmobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dalmetro.boxstormmobile.adapters.KitItemAdapter
import com.dalmetro.boxstormmobile.api.DalmetroRepository
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxNetworkState
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.ui_components.InventoryFAB
import com.dalmetro.boxstormmobile.util.Util
import com.dalmetro.boxstormmobile.util.isNotNull
import com.dalmetro.boxstormmobile.util.isNull
import com.dalmetro.boxstormmobile.viewmodels.ItemShowViewModel
import com.jakewharton.rxbinding3.swiperefreshlayout.refreshes

import io.reactivex.rxkotlin.addTo

import java.text.DateFormat

/**
 * Extends BxActivity, which supplies the disposables container that the refresh subscription is
 * added to.
 */
class ItemShowActivity : BxActivity() {

    // UI elements

    private lateinit var itemRefresh: SwipeRefreshLayout
    /**
     * Holds the inventory FAB; showInventoryUI makes it visible only for INVENTORY items.
     */
    private lateinit var inventoryEventFABContainer: FrameLayout
    /**
     * Passed to InventoryFAB as the view that closes its menu when touched outside it.
     */
    private lateinit var showContainer: ScrollView
    private lateinit var vItemImage: ImageView
    private lateinit var vItemName: TextView
    private lateinit var vItemDescription: TextView
    private lateinit var vItemSKU: TextView
    private lateinit var vItemPrice: TextView
    private lateinit var vItemType: TextView
    private lateinit var vItemUPC: TextView
    private lateinit var vItemURL: TextView
    private lateinit var vItemLastModified: TextView
    private lateinit var vItemTagList: TextView
    private lateinit var vItemNotes: TextView
    private lateinit var vItemWeightLabel: TextView
    private lateinit var vItemWeight: TextView
    private lateinit var vItemWeightUnitLabel: TextView
    private lateinit var vItemWeightUnit: TextView
    private lateinit var vItemCostLabel: TextView
    private lateinit var vItemCost: TextView
    /**
     * Visible for INVENTORY and KIT items, hidden for every other type, including a null type.
     */
    private lateinit var vInventorySection: RelativeLayout
    private lateinit var vVendorSection: RelativeLayout
    /**
     * Cleared and refilled on every inventoryEvents emission, so rows never accumulate across
     * refreshes.
     */
    private lateinit var inventoryList: LinearLayout
    private lateinit var vItemKitSection: RelativeLayout
    private lateinit var vItemKitList: RecyclerView
    private lateinit var vItemDefaultVendor: TextView

    // Viewmodel

    private val viewmodel: ItemShowViewModel by lazy {
        // Created lazily on first access; ViewModelProviders scopes it to this activity, so it
        // outlives configuration changes.
        ViewModelProviders.of(this).get(ItemShowViewModel::class.java)
    }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_show)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        bindViews()

        // Every pull-to-refresh gesture asks the viewmodel to reload the item, and the
        // subscription is tied to the activity's disposables.
        itemRefresh.refreshes().subscribe { viewmodel.refreshItem() }.addTo(disposables)

        // Show the refresh spinner only while the network is loading

        DalmetroRepository.NETWORK_STATE.observe(this@ItemShowActivity, Observer<BxNetworkState> {
            // Each state change is applied 300 ms later on the main looper; because every emission
            // posts its own runnable, the spinner ends in the state of the last emission.
            Handler().postDelayed({
                itemRefresh.isRefreshing = it == BxNetworkState.LOADING
            }, 300)
        })

        // The FAB handler reads viewmodel.item lazily, so it can be registered before any item has
        // loaded.
        initializeInventoryEventFAB()

        viewmodel.item.observe(this@ItemShowActivity, Observer<Item> {
            // Visibility is set from the type before the fields are filled, so populateItemUI can
            // further adjust weight and cost views.
            showInventoryUI(it.itemType)
            populateItemUI(it)
        })

        viewmodel.inventoryEvents.observe(this@ItemShowActivity, Observer<Array<InventoryEvent>> {
            populateInventoryUI(it)
        })

        // Runs after the observers are attached, so the viewmodel gets the ID only once the UI is
        // ready to receive data.
        parseIntentExtras()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Enables and shows both edit and delete every time the menu is prepared.
        menu?.let {
            it.findItem(R.id.action_item_edit).revealMenuItem()
            it.findItem(R.id.action_delete).revealMenuItem()
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                deleteItem()
                true
            }
            R.id.action_item_edit -> {
                editItem()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; a cancelled or failed edit or inventory event leaves the
        // shown data untouched.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                Intents.EDIT_ITEM,
                Intents.INVENTORY_EVENT -> {
                    // Both child screens can change the item or its stock, so both trigger a
                    // reload.
                    viewmodel.refreshItem()
                }
                else -> Log.e("ItemShowActivity", "Result from unknown activity")
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // Initialization

    private fun bindViews() {
        itemRefresh = findViewById(R.id.item_show_refresh)
        inventoryEventFABContainer = findViewById(R.id.item_show_fab)
        showContainer = findViewById(R.id.item_show_container)

        vInventorySection = findViewById(R.id.item_show_inventory_section)
        vVendorSection = findViewById(R.id.item_show_default_vendor_section)
        inventoryList = findViewById(R.id.item_show_inventory_list)

        vItemImage = findViewById(R.id.item_show_image)
        vItemName = findViewById(R.id.item_show_name)
        vItemDescription = findViewById(R.id.item_show_description)
        vItemSKU = findViewById(R.id.item_show_sku)
        vItemPrice = findViewById(R.id.item_show_price)
        vItemType = findViewById(R.id.item_show_type)
        vItemUPC = findViewById(R.id.item_show_upc)
        vItemURL = findViewById(R.id.item_show_url)
        vItemLastModified = findViewById(R.id.item_show_last_modified)
        vItemNotes = findViewById(R.id.item_show_notes)
        vItemWeight = findViewById(R.id.item_show_weight)
        vItemWeightUnit = findViewById(R.id.item_show_weight_unit)

        vItemWeightUnitLabel = findViewById(R.id.item_show_weight_unit_label)
        vItemWeightLabel = findViewById(R.id.item_show_weight_label)

        vItemCostLabel = findViewById(R.id.item_show_cost_label)
        vItemCost = findViewById(R.id.item_show_cost)

        vItemKitSection = findViewById(R.id.item_show_kit_item_section)
        vItemKitList = findViewById(R.id.item_show_kit_item_list)
        vItemTagList = findViewById(R.id.item_show_tags_list)
        vItemDefaultVendor = findViewById(R.id.item_show_default_vendor)
    }

    private fun editItem() {
        val intentExtras = Bundle()
        // Sends the currently loaded item and its type, which are null if nothing has loaded yet,
        // and IS_NEW set to false.
        intentExtras.putSerializable("ITEM_TYPE", viewmodel.item.value?.itemType)
        intentExtras.putSerializable("ITEM", viewmodel.item.value)
        intentExtras.putSerializable("IS_NEW", false)
        val intent = Intent(this, ItemEditActivity::class.java)
        intent.putExtras(intentExtras)
        startActivityForResult(intent, Intents.EDIT_ITEM)
    }

    private fun deleteItem() {
        val builder = AlertDialog.Builder(this@ItemShowActivity)
        builder.setTitle("Are you sure?")
        builder.setMessage(
            "Your item \"" + viewmodel.item.value?.name +
                    "\" will be deleted."
        )
        // finish is handed to the viewmodel's delete listener as its completion callback.
        builder.setPositiveButton(R.string.generic_simple_confirmation, viewmodel.makeDeleteItemListener {
            finish()
        })
        // An empty listener is enough, because the dialog dismisses itself when a button is
        // pressed.
        builder.setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
        builder.create().show()
    }

    private fun parseIntentExtras() {
        intent.extras?.let {
            // The safe cast yields null when ITEM_ID is missing or not an Int; if there are no
            // extras at all, itemID is not assigned.
            viewmodel.itemID = it.getSerializable("ITEM_ID") as? Int
        }
    }

    private fun populateItemUI(item: Item) {

        Util.setItemImage(vItemImage, item.imageLinkList)
        // A tap opens ImageActivity with the URL of the first image flagged as default, or null if
        // there is none or the list is null.
        vItemImage.setOnClickListener {
            val intent = Intent(applicationContext, ImageActivity::class.java)
            val imageURL = item.imageLinkList?.firstOrNull { it.defaultFlag }?.url
            intent.putExtra(ImageActivity.EXTRA_IMAGE_URL, imageURL)
            intent.putExtra(ImageActivity.EXTRA_ITEM_NAME, item.name)
            startActivity(intent)
        }

        title = item.name
        vItemName.text = item.name
        vItemDescription.text = item.description
        vItemSKU.text = item.sku
        vItemPrice.text = Util.toMoneyString(item.price?.bigDecimal)
        vItemType.text = item.itemType?.value
        vItemUPC.text = item.upc
        vItemURL.text = item.url

        // INVENTORY and KIT show weight; SHIPPING and SERVICE swap weight for cost; any other
        // type, including null, leaves those views as they are.
        when (item.itemType) {
            ItemType.INVENTORY, ItemType.KIT -> {
                showItemFields(item)
            }
            ItemType.SHIPPING, ItemType.SERVICE -> {
                showShipServiceFields(item)
            }
            else -> {
            }
        }

        // Medium date plus short time in the default locale; a null date clears the text.
        vItemLastModified.text = item.dateLastModified?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it)
        }

        // The kit list section becomes visible only through inflateKitItemList, so for non-kits it
        // keeps its layout visibility.
        if (item.isKit) {
            inflateKitItemList(item)
        }
        populateDefaultVendorUI(item)
        populateTagsUI(item)
        vItemNotes.text = item.notes
    }

    private fun showItemFields(item: Item) {
        // Uses toString on the weight as is, with no unit conversion or formatting.
        vItemWeight.text = item.weight.toString()
        vItemWeightUnit.text = item.weightUnit?.value
    }

    private fun showShipServiceFields(item: Item) {

        // We don't need weight fields for a shipping or service type so we hide them
        // But we need a specific cost field, so we show the cost label and value views

        vItemWeight.visibility = View.GONE
        vItemWeightUnit.visibility = View.GONE

        vItemWeightLabel.visibility = View.GONE
        vItemWeightUnitLabel.visibility = View.GONE

        vItemCostLabel.visibility = View.VISIBLE
        vItemCost.visibility = View.VISIBLE

        vItemCost.text = Util.toMoneyString(item.cost?.bigDecimal)
    }

    /**
     * Builds one row per inventory event plus a final total row, using the item's default unit of
     * measure.
     */
    private fun populateInventoryUI(inventoryEvents: Array<InventoryEvent>) {

        val layoutInflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var totalQty = Quantity.ZERO
        // Item type and unit are read from the item as currently loaded, so events that arrive
        // before the item produce a total of "None".
        val itemType = viewmodel.item.value?.itemType
        val uom = viewmodel.item.value?.defaultUom

        // Drops the rows from the previous emission before rebuilding.
        inventoryList.removeAllViewsInLayout()

        // A kit with a unit takes its total from the item's totalQty and shows no per-location
        // rows; every other case lists the events and sums them.
        if (itemType == ItemType.KIT && uom != null) {
            totalQty = viewmodel.item.value?.totalQty ?: Quantity.ZERO
        } else {
            // Sort the events by location path
            if (inventoryEvents.size > 1) {
                // Sorts the emitted array in place by location path; null paths sort first under
                // sortBy.
                inventoryEvents.sortBy { it.location?.path }
            }

            inventoryEvents.forEach {
                val linearView = layoutInflater.inflate(R.layout.list_inventory, inventoryList, false)
                val locationView: TextView? = linearView?.findViewById(R.id.locationName)
                val quantityView: TextView? = linearView?.findViewById(R.id.inventoryQuantity)

                locationView?.text = it.location?.displayName
                // With quantity 12 and unit abbreviation "ea" this shows "12 ea"; a missing part
                // becomes an empty string.
                quantityView?.text = "${it.totalLocationQty?.toString() ?: ""} ${viewmodel.item.value?.defaultUom?.abbreviation ?: ""}"
                // Events with a null quantity are shown but add nothing to the total.
                it.totalLocationQty?.let { locationQty -> totalQty = totalQty.add(locationQty) }

                inventoryList.addView(linearView)
            }
        }

        // The total row reuses the same row layout, with its location label replaced by "Total".
        val totalLinearView = layoutInflater.inflate(R.layout.list_inventory, inventoryList, false)
        val labelView: TextView? = totalLinearView?.findViewById(R.id.locationName)
        val totalQuantityView: TextView? = totalLinearView?.findViewById(R.id.inventoryQuantity)

        labelView?.text = "Total"
        // For a kit with totalQty 5 and unit "ea" this reads "5 ea"; without a unit it reads
        // "None" even when events carry quantities.
        totalQuantityView?.text = if (uom != null) "$totalQty ${uom.abbreviation}" else "None"

        inventoryList.addView(totalLinearView)

    }

    private fun initializeInventoryEventFAB() {

        val inventoryFAB = InventoryFAB(this)
        // A selection is ignored until an item has loaded.
        inventoryFAB.onInventoryEventSelectHandler = { inventoryEventType ->
            viewmodel.item.value?.let { launchInventoryEvent(it, inventoryEventType) }
        }

        inventoryFAB.setOffMenuCloseView(showContainer)
    }

    private fun showInventoryUI(itemType: ItemType?) {
        inventoryEventFABContainer.visibility = if (itemType == ItemType.INVENTORY) View.VISIBLE else View.GONE
        vInventorySection.visibility =
            if (itemType == ItemType.INVENTORY || itemType == ItemType.KIT) View.VISIBLE else View.GONE
    }

    /**
     * Starts InventoryEventActivity with the item and the chosen event type; its OK result
     * triggers a reload in onActivityResult.
     */
    private fun launchInventoryEvent(item: Item, eventType: InventoryEventType) {
        if (item.isNull()) {
            return
        }
        val intentExtras = Bundle()
        intentExtras.putSerializable("ITEM", item)
        intentExtras.putSerializable("INVENTORY_EVENT_TYPE", eventType)
        val intent = Intent(applicationContext, InventoryEventActivity::class.java)
        intent.putExtras(intentExtras)
        startActivityForResult(intent, Intents.INVENTORY_EVENT)
    }

    /**
     * Builds a fresh adapter on each call, so a reloaded kit replaces its previous component rows
     * instead of appending to them.
     */
    private fun inflateKitItemList(item: Item) {

        vItemKitSection.visibility = View.VISIBLE

        vItemKitList.itemAnimator = DefaultItemAnimator()
        vItemKitList.layoutManager = LinearLayoutManager(applicationContext)

        val adapter = KitItemAdapter(this, Quantity(2))
        vItemKitList.adapter = adapter

        // Each kit component is added with null as the second argument; a null kitItemList adds
        // nothing.
        item.kitItemList?.forEach { adapter.add(it, null) }
    }

    private fun populateDefaultVendorUI(item: Item) {
        // Shows the vendor section with the vendor's display name when a vendor is set, and hides
        // it otherwise.
        if (item.vendor.isNotNull()) {
            vItemDefaultVendor.text = item.vendor?.displayName
            vVendorSection.visibility = View.VISIBLE
        } else {
            vVendorSection.visibility = View.GONE
        }
    }

    private fun populateTagsUI(item: Item) {
        // With tags A and B the builder holds "A, B, " and the trailing separator is then removed
        // to give "A, B"; an empty or null list leaves the previous text in place.
        if (!item.tagList.isNullOrEmpty()) {
            val tagListString = StringBuilder()
            item.tagList?.forEach {
                tagListString.append(it.name)
                tagListString.append(", ")
            }
            val commaSpaceIndex = tagListString.lastIndexOf(", ")
            tagListString.delete(commaSpaceIndex, commaSpaceIndex + 2)

            vItemTagList.text = tagListString.toString()
        }
    }

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private object Intents {
        const val EDIT_ITEM = 1
        const val INVENTORY_EVENT = 2
    }

    /**
     * Null-safe helper that by default enables and shows a menu item, doing nothing when findItem
     * returned null.
     */
    private fun MenuItem?.revealMenuItem(enabled: Boolean = true, visible: Boolean = true) {
        if (this != null) {
            this.isEnabled = enabled
            this.isVisible = visible
        }
    }
}
