/*
 * Turns camera barcode reads or typed text into inventory items and collects them in the host
 * activity's scanModel.scanEntries list, shown through a list adapter. The camera decode callback,
 * the Enter/Tab key and the add button all lead to processItemText. That method disables the scan
 * UI and uses extractItemID to pick either a direct ID lookup or a combined UPC/name/SKU search. A
 * single match becomes a ScanEntry, which goes through a tracking dialog first when the item has
 * tracking, and addEntryToList then merges it into the shared list. The camera preview runs only
 * while scanViewIsVisible is set by the scan button, and the inventory-event menu opens only once
 * the list is non-empty.
 */
package com.dalmetro.boxstormmobile.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import com.dalmetro.boxstormmobile.HomeActivity
import com.dalmetro.boxstormmobile.InventoryEventFragment
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.ScanEntry
import com.dalmetro.boxstormmobile.adapters.ScanInventoryAdapter
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingValue
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.dalmetro.boxstormmobile.ui_components.InventoryFAB
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.PermissionUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.Util
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule

class ScanFragment : BxFragment() {
    /**
     * Duration passed to AppUtil.vibrate each time the camera decodes a code.
     */
    private val VIBRATION_DURATION = 150L

    /**
     * Collects the lookup subscriptions made by getItem and getItemById so that they can be
     * dropped together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Once set, onResume does not request permissions again for this fragment instance, even after
     * a denial.
     */
    private var alreadyAskedPermission = false
    /**
     * Flipped by toggleScanner and read by updateScanPreview. It starts false, so the first tap on
     * the scan button shows the scanner.
     */
    private var scanViewIsVisible = false

    /*
    Cached reference to the activity for easier access.
     */
    private lateinit var _activity: HomeActivity

    /**
     * Built in onStart over scanModel.scanEntries, the same list that addEntryToList and the clear
     * dialog change. updateUI notifies it after each change.
     */
    private lateinit var scanInventoryAdapter: ScanInventoryAdapter
    /**
     * Bound to the scanner view here. onPause releases it, and so does the end of the hide
     * animation.
     */
    private lateinit var codeScanner: CodeScanner

    /**
     * setHasOptionsMenu lets onPrepareOptionsMenu show the clear action for this screen.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.fragment_scan, container, false)
        activity?.title = view.context.getText(R.string.scan)

        val scannerView = view.findViewById<CodeScannerView>(R.id.scan_scanner)
        codeScanner = CodeScanner(view.context, scannerView)
        return view
    }

    /**
     * onStart runs before this and disables the scan button. Here it is enabled again only when
     * scan permission is already held; otherwise permissions are requested once. updateUI runs on
     * every path.
     */
    override fun onResume() {
        super.onResume()

        val activity = activity as HomeActivity
        activity.setActiveNavItem(Module.SCAN)
        val context: Context? = context
        if (context != null) {
            val applicationContext: Context? = context.applicationContext
            if (applicationContext != null) {
                if (PermissionUtil.hasScanPermission(applicationContext)) {
                    view!!.findViewById<ImageButton>(R.id.scan_scan_button).isClickable = true
                    view!!.findViewById<ImageButton>(R.id.scan_scan_button).isEnabled = true
                    updateScanPreview()
                } else if (!alreadyAskedPermission) {
                    // Request code 1 is the only code that onRequestPermissionsResult handles.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        1
                    )
                    alreadyAskedPermission = true
                }
            }
        }

        updateUI()
    }

    /**
     * _activity must be assigned first, because the FAB, the click listeners and the adapter below
     * all use it. super.onStart is called only after the wiring is done.
     */
    override fun onStart() {
        _activity = activity as HomeActivity

        // Each decode vibrates and passes the decoded text on. The lookup then stops the preview,
        // and enableScanUI restarts it 300 ms after the lookup resolves.
        codeScanner.setDecodeCallback { result ->
            AppUtil.vibrate(context, VIBRATION_DURATION)
            val scannedValue = result.text
            processScan(scannedValue)
        }

        // A tap on the scanner view restarts a stopped preview, but only while the scanner is
        // marked visible.
        view!!.findViewById<CodeScannerView>(R.id.scan_scanner).setOnClickListener {
            updateScanPreview()
        }


        // The button stays off here until onResume confirms that scan permission is held.
        view!!.findViewById<ImageButton>(R.id.scan_scan_button).isEnabled = false
        view!!.findViewById<ImageButton>(R.id.scan_scan_button).isClickable = false

        // Picking an event from the FAB menu goes to showInventoryEvent. The container, the list
        // and the text field are handed to setOffMenuCloseView.
        InventoryFAB(_activity).apply {
            this.onInventoryEventSelectHandler = { eventTypeConst -> this@ScanFragment.showInventoryEvent(eventTypeConst) }
            this.setOffMenuCloseView(this@ScanFragment.view!!.findViewById(R.id.scan_container))
            this.setOffMenuCloseView(this@ScanFragment.view!!.findViewById(R.id.scanListView))
            this.setOffMenuCloseView(this@ScanFragment.view!!.findViewById(R.id.scanItemText))
        }

        setupClickListeners()

        view!!.findViewById<EditText>(R.id.scanItemText).requestFocus()

        scanInventoryAdapter =
            ScanInventoryAdapter(requireActivity().applicationContext, _activity.scanModel.scanEntries)
        view!!.findViewById<ListView>(R.id.scanListView).adapter = scanInventoryAdapter
        super.onStart()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_clear).isVisible = true
    }

    /**
     * The clear action is disabled while its dialog is open. Both the Yes and No buttons enable it
     * again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clear -> {
                item.isEnabled = false
                showClearAllDialog(item)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Preview is started only for request code 1 when every result is granted. all() on an empty
     * grant array is true, so an empty result also reaches updateScanPreview, which starts nothing
     * unless the scanner is visible.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                val grantedAll = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

                if (grantedAll) {
                    updateScanPreview()
                }
            }
        }
    }

    /**
     * Yes empties the shared entries list in place and refreshes the adapter. No leaves the list
     * untouched.
     */
    private fun showClearAllDialog(menuItem: MenuItem) {
        val dialog = AlertDialog.Builder(activity)
                .setTitle("Clear Items")
                .setMessage("Are you sure you want to remove all items in the list?")
        dialog.setPositiveButton(requireContext().getText(android.R.string.yes)) { di,_ ->
            menuItem.isEnabled = true
            _activity.scanModel.scanEntries.clear()
            updateUI()
            di.dismiss()
        }
        dialog.setNegativeButton(requireContext().getText(android.R.string.no)) { di,_ ->
            menuItem.isEnabled = true
            di.dismiss()
        }
        dialog.show()
    }

    override fun onDestroyView() {
        // Lookups still running would answer into a view that is gone.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The camera is released on every pause. A later onResume with permission calls
     * updateScanPreview, which restarts it if the scanner is still marked visible.
     */
    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    /**
     * Only a key-down of Enter or Tab submits. Returning true consumes the key, while key-up and
     * other keys return false and are handled normally. The field is cleared, and focus is
     * requested again after 50 ms.
     */
    private fun setupClickListeners() {
        view!!.findViewById<EditText>(R.id.scanItemText).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                processScan()
                view!!.findViewById<EditText>(R.id.scanItemText).setText(null)
                Handler().postDelayed(
                    { view!!.findViewById<EditText>(R.id.scanItemText).requestFocus() },
                    50
                )
                return@setOnKeyListener true
            }
            false
        }

        view!!.findViewById<ImageButton>(R.id.scan_scan_button).setOnClickListener {
            toggleScanner()
        }

        // This is the button that disableScanUI and enableScanUI toggle, so it cannot resubmit
        // while a lookup is pending.
        view?.findViewById<ImageButton>(R.id.addItemButton)?.setOnClickListener {
            processScan()
        }
    }

    /*
    Toggles the visibility of the scan view.

    Starts or stops the scanning preview, animates the translation Y or scan view
    depending on if the view is visible or not. Hides and/or shows the scan view as well.
     */
    private fun toggleScanner() {
        // The flag is flipped before the animation, so the end listener sees the new state.
        scanViewIsVisible = !scanViewIsVisible
        val scannerView = view?.findViewById<CodeScannerView>(R.id.scan_scanner)

        // Hide the scan view and release the camera once it has slid out of view
        scannerView?.animate()?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)

                // The state is checked when the animation ends, so a show that was requested
                // mid-slide does not hide the view or release the camera.
                if (!scanViewIsVisible) {
                    updateScanPreview()
                    scannerView.visibility = View.GONE
                    codeScanner.releaseResources()
                }
            }
        })

        if (scanViewIsVisible) {
            scannerView?.visibility = View.VISIBLE
            updateScanPreview()
            // Animate the view back into place
            scannerView?.animate()?.translationY(0f)
        } else {
            // Slides the view up by its own height to move it out of place.
            scannerView?.animate()?.translationY(-(scannerView.height.toFloat()))
        }
    }

    /**
     * Nothing happens unless validate finds at least one entry. The event fragment replaces
     * content_frame and is put on the back stack, so Back returns to this screen.
     */
    private fun showInventoryEvent(eventTypeConst: InventoryEventType) {
        if (validate()) {
            view!!.findViewById<EditText>(R.id.scanItemText).setText("")
            val fragment = InventoryEventFragment.newInstance(eventTypeConst)
            val fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.content_frame, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Camera path: the decoded text is used as is, with no trimming or empty check.
     */
    private fun processScan(upc: String) {
        processItemText(upc)
    }

    /**
     * Typed path: the text is trimmed, and blank input returns before the scan UI is disabled.
     */
    private fun processScan() {
        val itemText = view!!.findViewById<EditText>(R.id.scanItemText).text.toString().trim()
        if (itemText.isEmpty()) {
            return
        }
        processItemText(itemText)
    }

    /**
     * Disables the scan UI, then looks up the text. enableScanUI is called for an untracked match,
     * on Save, Cancel or Back in the tracking dialog, for zero or several matches, and in both
     * error handlers. For example, "itemid42" yields 42 and takes the ID lookup, while "ABC123"
     * yields -1 and takes the combined search.
     */
    private fun processItemText(itemText: String) {
        disableScanUI()
        Log.d("Scan", "Getting item ${itemText}")
        val onItemFound = Consumer<Item> {
            it?.apply {
                val newEntry = ScanEntry(it)
                if (it.hasTracking) {
                    showTrackingDialog(
                        item = it,
                        entry = newEntry,
                        context = requireActivity()
                    )
                } else {
                    addEntryToList(newEntry)
                    enableScanUI()
                    updateUI()
                }
            }
        }
        // -1 means no parsable ID follows "itemid".
        val itemID = extractItemID(itemText)
        if (itemID != -1) {
            getItemById(itemText, Consumer<Item> {
                Log.d("Scan", "Got item by ID")
                onItemFound.accept(it)
            })
        } else {
            val callback = Consumer<List<Item>> {
                Log.d("Scan", "Got item list")
                // The search returns a list of items with distinct ids. Exactly one is accepted,
                // while several or none only show a toast.
                if (it.size == 1) {
                    onItemFound.accept(it[0])
                } else if (it.size > 1) {
                    ToastUtil.showShort(context, "Multiple items for\n$itemText")
                    enableScanUI()
                } else {
                    ToastUtil.showShort(context, "No items for\n$itemText")
                    enableScanUI()
                }
            }
            getItem(itemText, callback)
        }
    }

    /**
     * The button change is posted to the UI thread, while the preview is stopped directly on the
     * calling thread.
     */
    private fun disableScanUI() {
        requireActivity().runOnUiThread {
            Log.d("Scan", "Disabling scan UI")
            val scanButton: ImageButton? =
                view?.findViewById(R.id.addItemButton)
            scanButton?.apply {
                isEnabled = false
            }
        }

        codeScanner.stopPreview()
    }

    private fun updateUI() {
        scanInventoryAdapter.notifyDataSetChanged()
    }

    /**
     * Uses ScanEntry.equals to find duplicates. Each equal existing entry gets addOne, and the new
     * entry is then dropped. Otherwise the new entry's quantity is set to ONE and it is appended.
     * For example, scanning the same untracked item twice leaves one row whose count was raised by
     * addOne.
     */
    private fun addEntryToList(entry: ScanEntry) {
        var entryAlreadyInList = false
        _activity.scanModel.scanEntries.forEach { existingEntry ->
            if (existingEntry.equals(entry)) {
                entryAlreadyInList = true
                existingEntry.addOne()
            }
        }
        if (!entryAlreadyInList) {
            entry.qty = Quantity.ONE
            _activity.scanModel.scanEntries.add(entry)
        }
        updateUI()
    }

    /**
     * Adds one TextInputLayout with an EditText per tracking type, using the type name as the
     * hint, and stores each in trackingInputs under its type. The buttons get null listeners here
     * and real ones in onShowListener. An AlertDialog dismisses itself after a builder-set button
     * click, so this lets a failed validation keep the dialog open.
     */
    private fun showTrackingDialog(
        item: Item,
        entry: ScanEntry,
        context: Context
    ) {
        val builder = AlertDialog.Builder(context)
                .setTitle(item.name)

        val layout= LayoutInflater.from(this.context).inflate(R.layout.dialog_inventory_tracking, null, false)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val textInputLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val trackingParentLayout = layout.findViewById<LinearLayout>(R.id.trackingLayout)
        val trackingInputs = HashMap<TrackingType, TextInputLayout>()
        item.trackingTypeList?.forEach { trackingType ->
            val editText = EditText(this.context).apply {
                this.layoutParams = textInputLayoutParams
                this.hint = trackingType.name
            }
            val textInputLayout = TextInputLayout(requireContext()).apply {
                this.layoutParams = layoutParams
                this.addView(editText)
            }
            trackingParentLayout.addView(textInputLayout)
            trackingInputs[trackingType] = textInputLayout
        }

        builder.setView(layout)
            .setPositiveButton(context.getText(R.string.generic_simple_save), null)
            .setNegativeButton(context.getText(android.R.string.cancel), null)

        // Back cancels the dialog as the Cancel button does.
        builder.setOnCancelListener { enableScanUI() }
        val dialog = builder.create()

        dialog.setOnShowListener {
            // With outside touches ignored, the dialog closes only through its buttons or Back.
            dialog!!.setCanceledOnTouchOutside(false)

            val positiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // Validate the tracking fields
                if (!validateTrackingValues(trackingInputs)) {
                    return@setOnClickListener
                }

                // If we got here, we're good to go
                item.trackingTypeList?.forEach { trackingType ->
                    val textInput = trackingInputs[trackingType]?.editText!!
                    val textValue = textInput.text.toString()
                    entry.addTrackingValue(TrackingValue(trackingType, textValue))
                }
                addEntryToList(entry)
                dialog.dismiss()
                enableScanUI()
                updateUI()
            }
            val negativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setOnClickListener {
                enableScanUI()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The button change is posted to the UI thread. The delayed updateScanPreview runs on the
     * Timer's own thread and restarts the preview only if the scanner is visible.
     */
    private fun enableScanUI() {
        requireActivity().runOnUiThread {
            Log.d("Scan", "Enabling scan UI")
            val scanButton: ImageButton? = view?.findViewById(R.id.addItemButton)
            scanButton?.apply {
                isEnabled = true
            }
        }

        // Starts up the scanner again after sleeping for the specified milliseconds
        Timer("Scan Delay", false).schedule(300) {
            updateScanPreview()
        }
    }

    /**
     * Starts the preview only when the scanner is visible and the preview is not already active;
     * in all other cases it stops it.
     */
    private fun updateScanPreview() {
        if (scanViewIsVisible) {
            if (!codeScanner.isPreviewActive) {
                codeScanner.startPreview()
            }
        } else {
            codeScanner.stopPreview()
        }
    }

    /*
    Marks empty tracking fields and badly formatted dates, and returns whether
    all tracking values are valid.
     */
    private fun validateTrackingValues(trackingInputs: Map<TrackingType, TextInputLayout>): Boolean {
        // Every field is checked, so all errors show at once instead of stopping at the first. For
        // example, an empty DATE field first gets "Required". Parsing "" then throws, so the
        // date-format error replaces that message.
        var passed = true
        trackingInputs.forEach { (_, entryTextInput) ->
            val entryTextInputString = entryTextInput.editText!!.text.toString()
            if (Util.isEmpty(entryTextInputString)) {
                entryTextInput.error = "Required"
                passed = false
            }
        }
        val format = SimpleDateFormat("MM/dd/yyyy")
        trackingInputs.keys.forEach { trackingType ->
            if (trackingType.trackingDataType == TrackingDataTypeConst.DATE) {
                val dateString = trackingInputs[trackingType]!!.editText!!.text.toString()
                try {
                    format.parse(dateString)
                } catch (e: ParseException) {
                    trackingInputs[trackingType]?.error = "Must be formatted as MM/DD/YYYY"
                    passed = false
                }
            }
        }

        return passed
    }

    /*
    Gets items matching the specified item description by UPC, Name, and SKU
    Since each of those API calls is an Observable, we can use zip to wait
    for the results to come back.
     */
    private fun getItem(itemText: String, callback: Consumer<List<Item>>) {
        // Each of the three requests subscribes on its own new thread. zip waits for one response
        // from each, so a failure in any one goes to the error handler, which enables the UI
        // without a toast.
        val list = mutableListOf<Observable<*>>()
        list.add(_activity.api.getItemByUPCContains(itemText).subscribeOn(Schedulers.newThread()))
        list.add(_activity.api.getItemByName(itemText).subscribeOn(Schedulers.newThread()))
        list.add(_activity.api.getItemBySKU(itemText).subscribeOn(Schedulers.newThread()))
        Observable.zip(list) { responses ->
            val newList = mutableListOf<Item>()
            responses.forEach { response ->
                val listTransformer = response as ListTransformer<Item>
                listTransformer.list?.forEach { item ->
                    newList.add(item)
                }
            }
            // Merges the three lists and keeps the first item for each id. An item that matches
            // both UPC and SKU therefore counts once and takes the single-match path.
            return@zip newList.distinctBy { it.id }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(callback, { enableScanUI() }).addTo(disposables)
    }

    /**
     * Sends a single ID request. observeOn with delayError true delivers any error after the
     * queued results. On error the toast shows the ID taken from the unchanged text.
     */
    private fun getItemById(itemText: String, callback: Consumer<Item>) {
        val itemId = extractItemID(itemText)
        val list = mutableListOf<Observable<Item>>()

        val apiRequest = _activity.api.getItemByID(extractItemID(itemText.lowercase(Locale.getDefault()))).subscribeOn(Schedulers.newThread())
        list.add(apiRequest)

        Observable.mergeDelayError(list).observeOn(AndroidSchedulers.mainThread(), true)
            .subscribe(callback, {
                enableScanUI()
                val toastText = getString(R.string.error_fetch_item_id, "$itemId")
                ToastUtil.showShort(context, toastText)
            }).addTo(disposables)
    }

    /*
    Extracts the ID from a given scanned string.

    First makes sure that the scanned string is long enough so that we won't
    get an index out of bounds exception.
     */
    private fun extractItemID(scannedText: String): Int {
        // The search for "itemid" ignores case, and everything after its first occurrence must
        // parse as a whole Int. "itemid42" gives 42, "ItemID:42" gives -1 because ":42" is not a
        // number, and "itemid" alone fails the length check and gives -1.
        if (scannedText.lowercase(Locale.getDefault()).contains("itemid") && scannedText.length > 6) {
            val idText = scannedText.substring(scannedText.lowercase(Locale.getDefault()).indexOf("itemid") + 6)
            val idInt = idText.toIntOrNull()
            if (idInt != null) {
                return idInt
            }
        }
        return -1
    }

    /*
    Validates that the user has scanned at least one item, otherwise display a toast
    and return false.
     */
    private fun validate(): Boolean {
        // The list is the activity's shared scanModel.scanEntries, so entries from earlier visits
        // to this screen count.
        val scanEntries = _activity.scanModel.scanEntries
        when {
            scanEntries.isEmpty() -> {
                ToastUtil.showLong(context, getString(R.string.mustScanItems))
                return false
            }
        }

        return true
    }
}
