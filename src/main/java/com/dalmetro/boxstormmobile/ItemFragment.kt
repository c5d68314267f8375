/*
 * Lists items page by page, building each page by zipping two API searches: one by name, UPC, SKU
 * or description, and one by tag. The two results are merged and repeated ids are dropped.
 * search() restarts at page 1 and replaces the rows. The adapter's load-more hook instead bumps
 * page and appends through populateList, which also skips ids already listed. Typing runs search()
 * after a pause, while Enter or a scanned code holding an item id opens that item through
 * ScannedItemCallback. toggleScanner slides the list container to reveal or cover the scanner
 * view, starts or stops its preview, and sets scannerOpen, which gates the decode callback.
 */
package com.dalmetro.boxstormmobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.dalmetro.boxstormmobile.adapters.ItemAdapter
import com.dalmetro.boxstormmobile.adapters.ItemClickListener
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.ItemSortType
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.ui_components.ItemTypeSelectDialog
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The Items module: the company's items, searched by name, UPC, SKU, description or tag, and loaded a page at a
 * time as the list scrolls. A row opens the item; an "itemid<N>" code, typed or scanned, opens item N.
 */
class ItemFragment : BxFragment() {
    /**
     * Its selected label picks the API sort key through sortOrder(), and every new selection
     * reruns search() from page 1.
     */
    lateinit var itemSortFilter: Spinner
    /**
     * The same list is handed to ItemAdapter, so rows are added by appending here and notifying
     * the inserted range.
     */
    val items = ArrayList<Item>()
    var swipeContainer: SwipeRefreshLayout? = null

    /**
     * Set in onViewCreated; it supplies the API, the execute helper and the disposables that every
     * subscription here is added to.
     */
    private lateinit var _activity: BxActivity
    private lateinit var itemListAdapter: ItemAdapter
    private lateinit var codeScanner: CodeScanner
    /**
     * True while the scanner is showing; toggleScanner recomputes it, and decodes that arrive
     * while it is false are dropped.
     */
    private var scannerOpen = false
    /**
     * The 1-based page last requested; search() resets it to 1 and load-more pre-increments it, so
     * the first load-more asks for page 2.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        activity?.title = getString(R.string.module_name_items)
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a BxActivity; any other host makes this cast throw.
        _activity = activity as BxActivity
        swipeContainer = view.findViewById(R.id.item_refresh_container)
        swipeContainer?.setOnRefreshListener { search() }

        itemSortFilter = view.findViewById(R.id.item_sort_filter)
        val sortAdapter = ArrayAdapter(_activity, android.R.layout.simple_spinner_item, ItemSortType.stringValues())
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        itemSortFilter.adapter = sortAdapter
        // Starts on the sort option saved through presentLockPopUp, matched by its string form
        // against the spinner labels.
        itemSortFilter.setSelection(sortAdapter.getPosition(PreferenceManager(_activity).itemSortOption.toString()))
        itemSortFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, v: View?, pos: Int, id: Long) = search()
            override fun onNothingSelected(adapter: AdapterView<*>?) { }
        }
        view.findViewById<ImageButton>(R.id.item_lock_button).setOnClickListener { presentLockPopUp() }

        val itemList = view.findViewById<RecyclerView>(R.id.item_item_list)
        itemList.layoutManager = LinearLayoutManager(_activity)
        itemList.itemAnimator = DefaultItemAnimator()
        // A negative position is ignored rather than passed to getItem.
        itemListAdapter = ItemAdapter(items, ItemClickListener { _, position ->
            if (position >= 0) itemClicked(itemListAdapter.getItem(position))
        }, itemList)
        itemList.adapter = itemListAdapter
        // Asks for the next page with the current text and sort and appends it; a failed request
        // only ends the loading state.
        itemListAdapter.setOnLoadMoreListener {
            getItemsBySearch(searchText(), ++page, ITEM_LOAD_COUNT, sortOrder()) { populateList(it) }
        }

        view.findViewById<Button>(R.id.no_items_button).setOnClickListener { showNewItemDialog() }

        val searchInput = view.findViewById<EditText>(R.id.item_search)
        // Enter is handled on key up only, and the typed text is tried as an item code. Text
        // without an item id does nothing here, since the text-change stream already searched for
        // it. Returning true consumes the key.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                fetchScannedItem(searchText())
                return@setOnKeyListener true
            }
            false
        }
        // skipInitialValue avoids a search at subscription, and debounce waits for a 400 ms pause
        // in typing. observeOn moves the result back to the main thread because debounce emits on
        // a background scheduler.
        searchInput.textChanges()
            .skipInitialValue()
            .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { search() }
            .addTo(_activity.disposables)

        codeScanner = CodeScanner(_activity, view.findViewById(R.id.item_scanner))
        // The callback may run off the main thread, so the UI work below is posted with
        // runOnUiThread.
        codeScanner.decodeCallback = DecodeCallback { result ->
            if (scannerOpen) {
                AppUtil.vibrate(context, VIBRATION_DURATION)
                _activity.runOnUiThread {
                    // Closing first sets scannerOpen to false, so later decodes are dropped until
                    // the scanner is opened again.
                    toggleScanner()
                    // A code with an item id, e.g. "ItemID42", opens item 42. Any other text is
                    // put in the search box, which then runs the debounced search.
                    if (extractItemID(result.text) > -1) fetchScannedItem(result.text)
                    else searchInput.setText(result.text)
                }
            }
        }
        view.findViewById<ImageButton>(R.id.item_scan_button).setOnClickListener { toggleScanner() }
    }

    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).setActiveNavItem(Module.ITEMS)
        // Reloads page 1 on each return, so edits made in the item screens show up.
        search()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Reveals the new-item action; the safe call leaves a menu without it untouched.
        menu.findItem(R.id.action_new_item)?.isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_new_item) return super.onOptionsItemSelected(item)
        showNewItemDialog()
        return true
    }

    /**
     * Finds one page of items whose name, UPC, SKU or description contains the search text, or that carry it as
     * a tag; pages start at 1.
     */
    fun getItemsBySearch(search: String, page: Int, pageSize: Int, orderBy: String, callback: (List<Item>) -> Unit) {
        // Only "name" sorts ascending; any other key sorts descending.
        val descending = orderBy != "name"
        // The spinner is stopped by endLoading. The success callback must call it, and the error
        // path calls it itself. On error the callback never runs and the list stays as it was.
        swipeContainer?.isRefreshing = true
        // zip waits for both requests and pairs their results. Text matches come first, and
        // distinctBy keeps the first copy of an id, so an item found both ways stays at its
        // text-match place. Each query pages separately, so one page can hold up to twice pageSize
        // items. A null list counts as empty.
        Observable.zip(
            _activity.api.getItemByNameUpcSkuDescriptionPaged(page, pageSize, orderBy, descending, search, search, search, search),
            _activity.api.getItemByTagPaged(page, pageSize, orderBy, descending, search)
        ) { byText: ListTransformer<Item>, byTag: ListTransformer<Item> ->
            ((byText.list ?: emptyArray()) + (byTag.list ?: emptyArray())).distinctBy { it.id }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback(it) }, { endLoading(); it.printStackTrace() })
            .addTo(_activity.disposables)
    }

    fun endLoading() {
        swipeContainer?.isRefreshing = false
        itemListAdapter.setLoaded()
    }

    /**
     * True when a search without text finds no items at all; the button that creates the first item shows then.
     */
    fun noItemsCheck(search: String, list: List<Item>): Boolean {
        // Needs a blank search, an empty result and an empty current list together. A search with
        // text that finds nothing returns false and keeps the button hidden.
        val noItems = search.isEmpty() && list.isEmpty() && items.isEmpty()
        view?.findViewById<Button>(R.id.no_items_button)?.visibility = if (noItems) View.VISIBLE else View.GONE
        return noItems
    }

    fun populateList(list: List<Item>) {
        endLoading()
        val start = items.size
        // Items already shown are filtered out, so overlapping pages add no duplicates. For
        // example, with 20 rows and a 25-item page of which 3 are listed, 22 rows are appended and
        // notifyItemRangeInserted(20, 22) is sent.
        items.addAll(list.filter { item -> items.none { it.id == item.id } })
        itemListAdapter.notifyItemRangeInserted(start, items.size - start)
    }

    fun itemClicked(item: Item) {
        startActivity(Intent(_activity, ItemShowActivity::class.java).putExtra("ITEM_ID", item.id))
    }

    /**
     * Trimmed, so text of only spaces searches as empty and can show the no-items button.
     */
    private fun searchText() = view?.findViewById<EditText>(R.id.item_search)?.text.toString().trim()

    /**
     * Turns the spinner's display label into the key the API sorts by.
     */
    private fun sortOrder() = ItemSortType.apiString(itemSortFilter.selectedItem as String)

    private fun search() {
        val search = searchText()
        page = 1
        getItemsBySearch(search, page, ITEM_LOAD_COUNT, sortOrder()) { itemList ->
            endLoading()
            // Replaces rather than appends: old rows are cleared before the first page goes in,
            // and when noItemsCheck reports no items at all, nothing is added.
            itemListAdapter.clear()
            if (!noItemsCheck(search, itemList)) populateList(itemList)
        }
    }

    /**
     * Codes without an item id are ignored. The refresh spinner shows while the request runs. A
     * failure shows a toast naming the id, and a success goes to ScannedItemCallback.
     */
    private fun fetchScannedItem(code: String) {
        val itemID = extractItemID(code)
        if (itemID > -1) {
            _activity.execute(_activity.api.getItem(itemID), { swipeContainer?.isRefreshing = true }, { successful ->
                swipeContainer?.isRefreshing = false
                if (!successful) ToastUtil.showShort(_activity, getString(R.string.error_fetch_item_id, itemID.toString()))
            }, ScannedItemCallback(_activity, this))
        }
    }

    /**
     * "ItemID1234" gives 1234; text without the marker, or with anything but digits after it, gives -1.
     */
    private fun extractItemID(scannedText: String): Int {
        val marker = scannedText.lowercase(Locale.getDefault()).indexOf("itemid")
        // The marker is found case-insensitively in a lowercased copy, but the digits are read
        // from the original text six characters on, the marker's length. Only the first marker
        // counts, and a sign is parsed too: "box-itemid-7" gives -7, which callers reject because
        // they accept only values above -1.
        return if (marker < 0) -1 else scannedText.substring(marker + 6).toIntOrNull() ?: -1
    }

    private fun toggleScanner() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.item_container)
        // A negative y means the container is shifted up, the closed position, so the flag holds
        // the state after this toggle. Opening moves the container back to 0 and starts the
        // preview. Closing stops the preview and lifts the container by the scanner view's height.
        scannerOpen = container.y < 0F
        if (scannerOpen) {
            container.animate().translationY(0f)
            codeScanner.startPreview()
        } else {
            codeScanner.stopPreview()
            container.animate().translationY(-requireView().findViewById<CodeScannerView>(R.id.item_scanner).height.toFloat())
        }
    }

    private fun presentLockPopUp() {
        // The confirmed sort is saved to preferences and becomes the one onViewCreated restores.
        AlertDialog.Builder(_activity)
            .setTitle("Lock Defaults")
            .setMessage("Use current sort selection as default?")
            .setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
                PreferenceManager(_activity).itemSortOption = ItemSortType.fromString(itemSortFilter.selectedItem as String)
            }
            .setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
            .create().show()
    }

    private fun showNewItemDialog() {
        // The picked item type goes to ItemEditActivity together with a blank Item marked IS_NEW.
        ItemTypeSelectDialog().apply {
            addOnItemTypeSelectedHandler { itemType ->
                startActivity(Intent(_activity, ItemEditActivity::class.java)
                    .putExtra("ITEM", Item())
                    .putExtra("IS_NEW", true)
                    .putExtra("ITEM_TYPE", itemType))
            }
        }.show(parentFragmentManager, "ItemTypeSelectDialog")
    }

    private companion object {
        /**
         * Page size for each of the two zipped queries.
         */
        const val ITEM_LOAD_COUNT = 20
        /**
         * Milliseconds of typing pause before a search runs.
         */
        const val SEARCH_DEBOUNCE = 400L
        /**
         * Milliseconds of vibration when a code is decoded.
         */
        const val VIBRATION_DURATION = 150L
    }
}
