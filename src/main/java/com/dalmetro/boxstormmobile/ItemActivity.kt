/*
 * Lets the user find an item by a debounced text search, a list tap, an "itemid" code typed with
 * Enter, or a barcode scan. It then either sends the item on to LineItemActivity to fill a sales
 * order line item, or, when the intent extra "KitItemList" is true, returns the chosen non-kit
 * item to the caller. Every route ends in fetchItemAndEdit or fetchItemAndSendBack, which fetch
 * the full item first. They share three flags: locked blocks list taps while a fetch or the next
 * screen is pending, textFromScan lets a scanned search with one hit pick it at once, and
 * scannerOpen tracks the camera panel.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.adapters.ItemPickerAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.ItemSortType
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The api, execute and disposables members used below are inherited, not declared here.
 */
class ItemActivity : BxActivity() {

    /**
     * Set only by parseIntentExtras, so it is uninitialized in kit mode; only fetchItemAndEdit
     * reads it, and that path runs only outside kit mode.
     */
    private lateinit var allLocations: Array<Location>
    /**
     * Same lifetime as allLocations; fetchItemAndEdit writes the fetched item into this object
     * before passing it on.
     */
    private lateinit var lineItem: SalesOrderLineItem
    private lateinit var itemListAdapter: ItemPickerAdapter
    private lateinit var itemSortFilter: Spinner
    private lateinit var codeScanner: CodeScanner

    /**
     * Set true when an item fetch starts. It is cleared by a failed fetch, a refused kit, or any
     * return to onActivityResult.
     */
    private var locked: Boolean = false
    /**
     * Set by the scan callback and cleared on resume or when one character is typed. setText of a
     * longer scanned string reports a count above one, so the flag survives it.
     */
    private var textFromScan: Boolean = false
    private var scannerOpen = false
    var kitItemList = false
    val items = ArrayList<Item>()

    /**
     * Any return clears the lock, including a cancel; non-OK results reach only super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        locked = false
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // CREATE_SO_LINE_ITEM is the request code used when LineItemActivity is started
                // in fetchItemAndEdit. Any other code that returns RESULT_OK throws.
                IntentCode.CREATE_SO_LINE_ITEM -> throwBackAgain(data)
                else -> {
                    throw IllegalStateException("Got an unknown intent code back from activity")
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_item)

        // The mode is read once here and decides every later branch between editing and sending
        // back.
        kitItemList = intent.getBooleanExtra("KitItemList", false)
        findViewById<ImageButton>(R.id.item_lock_button).let {
            it?.setOnClickListener(lockButtonClicked)
        }

        itemSortFilter = findViewById<Spinner>(R.id.item_sort_filter)
        initializeSortFilter()

        // Picking a sort reruns the current search through refreshItemSearchResults, which reads
        // the spinner inside the search pipeline.
        itemSortFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                refreshItemSearchResults()
            }

            override fun onNothingSelected(adapter: AdapterView<*>?) { /*DO NOTHING*/
            }
        }

        setTitle("Items")
        // Kit mode skips parsing, so it needs neither the line item nor the locations extra.
        if (!kitItemList) {
            parseIntentExtras()
        }
        setupCodeScanner()

        this.findViewById<EditText>(R.id.item_search)
                .setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                        if (!kitItemList) {
                            fetchItemAndEdit(extractItemID(this.findViewById<EditText>(R.id.item_search).text.toString()))
                        } else {
                            fetchItemAndSendBack(extractItemID(this.findViewById<EditText>(R.id.item_search).text.toString()))
                        }
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
        this.findViewById<EditText>(R.id.item_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) { /* DO NOTHING */ }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, count: Int, i3: Int) { /* DO NOTHING */ }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, before: Int, count: Int) {
                // A single inserted character is taken as manual typing, so a later one-result
                // search is no longer auto-selected.
                if (count == 1) {
                    textFromScan = false
                }
            }
        })

        findViewById<RecyclerView>(R.id.item_item_list)
                .layoutManager = LinearLayoutManager(applicationContext)

        itemListAdapter = ItemPickerAdapter(onItemClicked)

        findViewById<RecyclerView>(R.id.item_item_list)
                .adapter = itemListAdapter

        findViewById<RecyclerView>(R.id.item_item_list)
                .itemAnimator = DefaultItemAnimator()

        // Pull-to-refresh reruns the current search.
        findViewById<SwipeRefreshLayout>(R.id.item_refresh_container).setOnRefreshListener {
            refreshItemSearchResults()
        }

        // Called last because the subscriber uses itemListAdapter. textChanges emits the current
        // text on subscription, so an empty search runs once after the debounce.
        addSearchWatcher()
    }

    /**
     * Fills the spinner with the ItemSortType strings and selects the saved default. getPosition
     * returns -1 when the saved option's text matches none of them.
     */
    private fun initializeSortFilter() {
        val stringItemSortList = ArrayList<String>()
        stringItemSortList.addAll(ItemSortType.stringValues())
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stringItemSortList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val defaultSortSelection = PreferenceManager(this).itemSortOption.toString()

        val spinnerPosition = adapter.getPosition(defaultSortSelection)

        itemSortFilter.adapter = adapter
        itemSortFilter.setSelection(spinnerPosition)
    }

    /**
     * On confirm, stores the spinner's current text, converted by ItemSortType.fromString, as the
     * default that initializeSortFilter reads on the next onCreate.
     */
    private fun presentLockPopUp() {
        val lockBuilder = AlertDialog.Builder(this)
        lockBuilder.setTitle("Lock Defaults")
        lockBuilder.setMessage("Use current sort selection as default?")
        lockBuilder.setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
            val programPrefs = PreferenceManager(lockBuilder.context)
            programPrefs.itemSortOption = ItemSortType.fromString(itemSortFilter.selectedItem as String)
        }
        lockBuilder.setNegativeButton(R.string.generic_simple_cancel) { _, _ -> /*Do nothing*/ }
        lockBuilder.create().show()
    }

    /**
     * If the layout has no scanner view, codeScanner stays uninitialized and the scan button gets
     * no listener.
     */
    private fun setupCodeScanner() {
        findViewById<CodeScannerView>(R.id.item_scanner)?.let {
            codeScanner = CodeScanner(this, it)
            codeScanner.setDecodeCallback(barcodeDecodeCallback)
            findViewById<ImageButton>(R.id.item_scan_button)?.isClickable = true
            findViewById<ImageButton>(R.id.item_scan_button)?.setOnClickListener {
                toggleScanner()
            }
        }
    }

    private fun toggleScanner() {
        if (scannerOpen) {
            closeScanner()
        } else {
            openScanner()
        }
    }

    private fun openScanner() {
        try {
            // The panel counts as hidden while the item container sits above zero. If the
            // container is already at or below zero, nothing changes and scannerOpen stays false.
            if (this.findViewById<ConstraintLayout>(R.id.item_container).y < 0F) {
                scannerOpen = true
                runOnUiThread {
                    this.findViewById<ConstraintLayout>(R.id.item_container).animate().translationY(0f)
                    codeScanner.startPreview()
                }
            }
        } catch (ex: Exception) {
            Log.e("ItemFragment", ex.toString())
        }
    }

    private fun closeScanner() {
        try {
            // Example: a scanner view 600 px high and a container at y 0 give a target translation
            // of -600, sliding the container up by the scanner's height.
            if (this.findViewById<ConstraintLayout>(R.id.item_container).y >= 0F) {
                scannerOpen = false
                codeScanner.releaseResources()
                runOnUiThread {
                    this.findViewById<ConstraintLayout>(R.id.item_container).animate().translationY(-(this.findViewById<CodeScannerView>(R.id.item_scanner).height + this.findViewById<ConstraintLayout>(R.id.item_container).y))
                    codeScanner.stopPreview()
                }
            }
        } catch (ex: Exception) {
            Log.e("ItemActivity", ex.toString())
        }
    }

    //region Scanner Handling

    private fun fetchItemAndSendBack(itemID: Int) {
        if (itemID > -1) {
            this.execute(this.api.getItem(itemID),
                    {
                        // While locked, list clicks are ignored. The lock is cleared if the
                        // request fails, the item is refused or the next screen returns.
                        locked = true
                        beginLoading()
                    },
                    { successful -> endLoading(); if (!successful) locked = false },
                    { item ->
                        if (!item.isKit) {
                            val bundle = Bundle()
                            // The item goes back under the key "ITEM" in this activity's own
                            // launch intent, which is reused as the result.
                            bundle.putSerializable("ITEM", item)
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            // A kit cannot go into a kit, so the lock is lifted and the user stays
                            // on the list.
                            locked = false
                            ToastUtil.showShort(this, getString(R.string.error_kit_item_on_kits))
                        }
                    },
                    { ToastUtil.showShort(this, this.getString(R.string.error_fetch_item_id, itemID.toString())) })
        }
    }

    /**
     * Ignored once the panel is closed. A code with an "itemid" marker fetches that id directly,
     * for example "ITEMID42" fetches item 42. Any other text is put in the search box, and the
     * flag set above lets a single hit be picked automatically. The view update is posted with
     * runOnUiThread.
     */
    private val barcodeDecodeCallback = DecodeCallback { rawResult ->
        if (scannerOpen) {
            AppUtil.vibrate(this, VIBRATION_DURATION)
            closeScanner()
            textFromScan = true
            val upc = rawResult.text
            if (extractItemID(upc) != -1) {
                if (!kitItemList) {
                    fetchItemAndEdit(extractItemID(upc))
                } else {
                    fetchItemAndSendBack(extractItemID(upc))
                }
            } else {
                runOnUiThread {
                    findViewById<EditText>(R.id.item_search).setText(rawResult.text)
                }
            }
        }
    }

    /**
     * A null item maps to -1, so no fetch starts.
     */
    private val onItemClicked = { item: Item? ->
        if (!locked) {
            if (!kitItemList) {
                fetchItemAndEdit(item?.id ?: -1)
            } else {
                fetchItemAndSendBack(item?.id ?: -1)
            }
        }
    }

    private val lockButtonClicked = View.OnClickListener { presentLockPopUp() }

    /**
     * Passes the line item returned by LineItemActivity on to this activity's caller unchanged. If
     * the extra is missing or of another type, null is stored under the key.
     */
    private fun throwBackAgain(data: Intent?) {
        val soli: SalesOrderLineItem? = data?.extras?.getSerializable("SALES_ORDER_LINE_ITEM") as? SalesOrderLineItem
        val intent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("SALES_ORDER_LINE_ITEM", soli)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    //endregion

    private fun parseIntentExtras() {
        intent.let {
            // The hard cast throws if the extra is missing, so the normal mode requires a line
            // item.
            this.lineItem = it.getSerializableExtra("SALES_ORDER_LINE_ITEM") as SalesOrderLineItem
            val locationsList = it.getSerializableExtra("ALL_LOCATIONS_LIST") as? Array<Location>
            // A missing list, or one holding anything other than Location, falls back to an empty
            // array.
            if (locationsList != null && locationsList.all { location ->
                        location is Location
                    }) {
                this.allLocations = locationsList
            } else {
                this.allLocations = arrayOf()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A scan from before the pause no longer counts for auto-selection.
        textFromScan = false
        // The camera let go at onPause is taken again for a scanner left open.
        if (scannerOpen) codeScanner.startPreview()
    }

    override fun onPause() {
        // Frees the camera while in the background; onResume restarts the preview if the panel is
        // still open.
        if (scannerOpen) codeScanner.releaseResources()
        super.onPause()
    }

    /**
     * Returns an observable of the items matching `searchInput` by name, UPC, SKU, description or tag.
     * @param searchInput the string to search with
     *
     * @return the distinct matching items, at most `ITEM_LOAD_COUNT`, as an `Observable`
     */
    private fun getItemSearchObservable(searchInput: String, startFrom: Int, qtyToShow: Int, orderBy: String): Observable<List<Item>> {
        // Runs both paged queries on new threads, and zip waits for both before merging. Tag
        // results follow name, UPC, SKU and description results, so distinctBy keeps the first
        // copy of a shared id. Example: 20 and 20 hits sharing 5 ids give 35 unique items, trimmed
        // to 20.
        val observableList = ArrayList<Observable<out ListTransformer<*>>>()
        // Every sort except "name" is requested in descending order.
        val descending = orderBy != "name"
        observableList.add(api.getItemByNameUpcSkuDescriptionPaged(startFrom, qtyToShow, orderBy, descending, searchInput, searchInput, searchInput, searchInput).subscribeOn(Schedulers.newThread()))
        observableList.add(api.getItemByTagPaged(startFrom, qtyToShow, orderBy, descending, searchInput).subscribeOn(Schedulers.newThread()))
        return Observable.zip(observableList) {
            val allItems = ArrayList<Item>()
            for (summaryTransformer in it) {
                (summaryTransformer as ListTransformer<*>).list?.let { singleResultList ->
                    for (slimItem in singleResultList) {
                        allItems.add(slimItem as Item)
                    }
                }
            }
            val listOfUniqueItems = allItems.distinctBy { item ->
                item.id
            }
            var filteredList = listOfUniqueItems
            if (kitItemList) {
                // Kits cannot be added to a kit
                filteredList = filteredList.filter { slimItem ->
                    !slimItem.isKit
                }
            }
            if (filteredList.size > ITEM_LOAD_COUNT) {
                // Keeps indices 0 to ITEM_LOAD_COUNT - 1, the first 20 items.
                filteredList.slice(IntRange(0, ITEM_LOAD_COUNT - 1))
            } else {
                filteredList
            }
        }
    }

    /**
     * Matches "itemid" in any case and parses the rest of the string as an integer. "ItemID123"
     * gives 123; "itemid12a", or nothing after the marker, gives -1.
     */
    private fun extractItemID(scannedText: String): Int {
        var itemID = -1
        if (scannedText.toLowerCase(Locale.getDefault()).contains("itemid") && scannedText.length > 6) {
            val strItemID = scannedText.substring(scannedText.toLowerCase(Locale.getDefault()).indexOf("itemid") + 6)
            itemID = strItemID.toIntOrNull() ?: -1
        }
        return itemID
    }

    /**
     * Skipped while the adapter reports loading. Clearing and restoring the text emits two
     * changes, and the debounce passes only the last, so the same search runs once more.
     */
    private fun refreshItemSearchResults() {
        if (!itemListAdapter.isLoading()) {
            itemListAdapter.clear()
            findViewById<EditText>(R.id.item_search).also {
                val currentSearchText = it.text.toString()
                it.setText("")
                it.setText(currentSearchText)
            }
        }
    }

    /**
     * Posted to the UI thread because the search pipeline calls it from a background thread.
     */
    private fun beginLoading() {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.item_refresh_container).isRefreshing = true
        }
    }

    private fun endLoading() {
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.item_refresh_container).isRefreshing = false
        }
    }

    /**
     * Pipeline: trimmed text, 400 ms debounce, and switchMap into the merged search, with results
     * on the main thread. On an error it logs, stops the spinner, clears the box, and retry
     * resubscribes so searching keeps working.
     */
    private fun addSearchWatcher() {
        findViewById<EditText>(R.id.item_search).let {
            it.textChanges()
                    .map {
                        it.toString().trim()
                    }
                    .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
                    .switchMap { searchInput ->
                        // A newer search drops the reply of an older one still running.
                        beginLoading()
                        return@switchMap getItemSearchObservable(searchInput, 1, ITEM_LOAD_COUNT, ItemSortType.apiString(itemSortFilter.selectedItem as String)).subscribeOn(Schedulers.io())
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { throwable ->
                        Log.e("ItemActivity", "Error searching for item")
                        throwable.printStackTrace()
                        endLoading()
                        findViewById<EditText>(R.id.item_search).text.clear()
                    }
                    .retry()
                    .subscribe({ itemSummaryList ->
                        endLoading()
                        // Each result set replaces the list rather than appending to it.
                        itemListAdapter.clear()
                        itemSummaryList.forEach { itemSummary ->
                            itemListAdapter.add(itemSummary)
                        }
                        // A scanned code with exactly one match is picked without a tap.
                        if (itemSummaryList.size == 1 && textFromScan) {
                            if (!kitItemList) {
                                fetchItemAndEdit(itemSummaryList.first().id ?: -1)
                            } else {
                                fetchItemAndSendBack(itemSummaryList.first().id ?: -1)
                            }
                        }
                    }, {
                        endLoading()
                        it.printStackTrace()
                    })
                    .addTo(disposables)
        }
    }

    /**
     * Needs lineItem and allLocations from parseIntentExtras. The lock stays set while
     * LineItemActivity is open and is cleared in onActivityResult.
     */
    private fun fetchItemAndEdit(itemID: Int) {
        if (itemID > -1) {
            this.execute(this.api.getItem(itemID),
                    {
                        locked = true
                        beginLoading()
                    },
                    { successful -> endLoading(); if (!successful) locked = false },
                    { item ->
                        val lineItemIntent = Intent(baseContext, LineItemActivity::class.java)
                        this.lineItem.item = item
                        val bundle = Bundle()
                        bundle.putSerializable("SALES_ORDER_LINE_ITEM", this.lineItem)
                        bundle.putSerializable("ALL_LOCATIONS_LIST", this.allLocations)
                        lineItemIntent.putExtras(bundle)
                        startActivityForResult(lineItemIntent, IntentCode.CREATE_SO_LINE_ITEM)
                    },
                    { ToastUtil.showShort(this, this.getString(R.string.error_fetch_item_id, itemID.toString())) })
        }
    }

    private companion object {
        /**
         * Used both as the page size requested from each query and as the cap on the merged list.
         */
        const val ITEM_LOAD_COUNT = 20

        /**
         * Milliseconds of typing pause before a search is sent.
         */
        const val SEARCH_DEBOUNCE = 400L

        /**
         * Passed to AppUtil.vibrate on each accepted scan.
         */
        const val VIBRATION_DURATION = 150L
    }
}
