/*
 * Runs a screen that records one inventory event (add, remove, cycle or move) for an item passed
 * in through the intent extras. onCreate reads the extras and then builds the UI: location rows
 * are hidden by event type, the unit spinner is filled from the item, and the location, cost and
 * tracking fields are set up. The location rows are filled in only after the location list arrives
 * from the api. Text watchers, buttons and pickers write into shared fields (qty, uom, notes,
 * cost, trackingValues, fromLocation, toLocation). The save menu item validates the input and then
 * builds an InventoryEvent from those fields. fromInventory is observed so that the from-inventory
 * label updates whenever the stock at the source location is reloaded.
 */
package com.dalmetro.boxstormmobile

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType
import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.data_types.PickerData
import com.dalmetro.boxstormmobile.fragments.LocationPickerDialogFragment
import com.dalmetro.boxstormmobile.util.ObservableVar
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxkotlin.addTo
import java.text.ParseException
import java.text.SimpleDateFormat

class InventoryEventActivity : BxActivity() {

    private lateinit var appCompatActivity: AppCompatActivity
    private lateinit var item: Item
    private lateinit var eventType: InventoryEventType

    /**
     * Caches the save MenuItem under its own id. It is filled in onPrepareOptionsMenu, and
     * sendInventoryEvent reads it to disable and re-enable saving while a request runs.
     */
    private val optionsMenu = SparseArray<MenuItem>()

    /**
     * Stock at fromLocation in the item's default unit. getInventoryEvent writes it, and the
     * subscriber set up in initializeFromLocationUI turns each new value into label text.
     */
    private var fromInventory = ObservableVar(Quantity.ZERO)
    private var defaultLocation: Location? = null
    /**
     * Assigned only when api.getLocations succeeds, so every location helper that reads it must
     * run from that callback or later, for example from a picker click.
     */
    private lateinit var allLocations: MutableList<Location>
    private var fromLocation: Location? = null
    private var toLocation: Location? = null

    private lateinit var uom: Uom
    private lateinit var uoms: Array<Uom>
    /**
     * Replaced by the quantity text watcher on every edit. The plus and minus buttons also change
     * it.
     */
    private var qty = Quantity.ZERO
    private var textWatcher: TextWatcher? = null

    /**
     * One input layout per tracking type. The save check reads it to find blank fields.
     */
    private val trackingInputs = HashMap<TrackingType, TextInputLayout>()
    /**
     * Holds the last text typed for each tracking type. A type only gets a key once its field has
     * been edited.
     */
    private val trackingValues = HashMap<TrackingType, String>()

    private var notes: String? = null

    private var cost: Money? = null

    /**
     * parseIntentExtras must run before initializeUI, because the latter reads the lateinit item
     * and eventType. If the intent has no extras, both stay uninitialized and the first read
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_event)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        appCompatActivity = this
        parseIntentExtras()
        initializeUI()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs each time the menu is prepared, storing the current save item and making it visible.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            optionsMenu.put(R.id.action_save, it.findItem(R.id.action_save))
            optionsMenu.get(R.id.action_save).isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Save only sends the event when validation passes. The click is reported as handled either
     * way, so a failed validation just leaves the screen as it is.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                if (validateData()) {
                    sendInventoryEvent()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Expects a serialized Item under "ITEM" and an InventoryEventType under
     * "INVENTORY_EVENT_TYPE". The casts throw if either value is missing or of another type.
     */
    private fun parseIntentExtras() {
        intent.extras?.let {
            item = it.getSerializable("ITEM") as Item
            eventType = it.getSerializable("INVENTORY_EVENT_TYPE") as InventoryEventType
        }
    }

    /**
     * ADD and CYCLE hide the from-location row, REMOVE hides the to-location row, and MOVE keeps
     * both. The matching location rows, and the cost field for ADD, are set up later, when the
     * location request succeeds.
     */
    private fun initializeUI() {
        title = "${item.name} - ${eventType.value}"
        findViewById<SwipeRefreshLayout>(R.id.inventory_event_refresh).isEnabled = false

        if (item.hasTracking == true) {
            showTrackingSection()
        }

        when (eventType) {
            InventoryEventType.ADD -> hideFromLocationUI()
            InventoryEventType.REMOVE -> hideToLocationUI()
            InventoryEventType.CYCLE -> hideFromLocationUI()
            else -> {
            }
        }

        addQtyChangeListener()
        // fetchUOMData calls its callback synchronously, so the spinner is ready before the
        // quantity buttons are wired.
        fetchUOMData {
            initializeUOMUI()
        }
        addQuantityButtonHandlers()
        fetchLocationData {
            when (eventType) {
                InventoryEventType.ADD -> {
                    initializeItemCostUI()
                    initializeToLocationUI()
                }
                InventoryEventType.REMOVE -> initializeFromLocationUI()
                InventoryEventType.CYCLE -> initializeToLocationUI()
                InventoryEventType.MOVE -> {
                    initializeFromLocationUI()
                    initializeToLocationUI()
                }
                else -> {
                }
            }
        }
        fetchTrackingData { initializeTrackingUI() }
        // notes is re-read and trimmed on every keystroke. If the field is never edited, it stays
        // null.
        findViewById<TextInputEditText>(R.id.inventory_event_edit_notes).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                notes = findViewById<TextInputEditText>(R.id.inventory_event_edit_notes).text.toString().trim()
            }
        })
        findViewById<TextInputEditText>(R.id.inventory_event_edit_notes).isEnabled = true
        findViewById<TextInputEditText>(R.id.inventory_event_edit_notes).setTypeface(null, Typeface.NORMAL)
        findViewById<TextInputEditText>(R.id.inventory_event_edit_notes).setTextColor(ContextCompat.getColor(this, R.color.black))
    }

    /**
     * indexOf returns -1 when the default unit's name is not among uoms or there is no default
     * unit.
     */
    private fun initializeUOMUI() {
        populateUOMSpinner()
        addUOMSpinnerSelectListener()
        val uomNames = uoms.map { it -> it.name }
        findViewById<Spinner>(R.id.inventory_event_quantity_uom).setSelection(uomNames.indexOf(item.defaultUom?.name))
    }

    /**
     * The callback's flag is true when the item has any inventory events. When it is false, the
     * label shows the no-locations message and tapping it shows a toast instead of opening the
     * picker. The fromInventory subscription is added to disposables.
     */
    private fun initializeFromLocationUI() {
        inventoryEventCheck(item) {
            initializeFromLocation(defaultLocation, it)
            findViewById<TextView>(R.id.inventory_event_from_location)?.setOnClickListener { view ->
                if (it) LocationPickerDialogFragment.display(
                    null, item, true, supportFragmentManager,
                    object : LocationPickerDialogFragment.DismissListener {
                        override fun onDismiss(item: PickerData) {
                            setFromRootLocation(item as Location)
                        }
                    })
                else runOnUiThread { ToastUtil.showShort(this@InventoryEventActivity, getString(R.string.error_inventory_no_locations)) }
            }
            fromInventory.observable
                .subscribe {
                    findViewById<TextView>(R.id.inventory_event_from_inventory).text = it.getQtyAtLocationString()
                }.addTo(disposables)
        }
    }

    /**
     * The watcher is attached before setText, so the setText call also fires it and sets cost from
     * the item's stored cost. cost is then recomputed from the trimmed text on each edit.
     */
    private fun initializeItemCostUI() {
        findViewById<EditText>(R.id.inventory_event_cost).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                cost = Money(findViewById<EditText>(R.id.inventory_event_cost).text.toString().trim())
            }
        })
        findViewById<TextView>(R.id.inventory_event_cost_label).visibility = View.VISIBLE
        findViewById<EditText>(R.id.inventory_event_cost).setText(item.cost.toString())
        findViewById<EditText>(R.id.inventory_event_cost).visibility = View.VISIBLE
    }

    /**
     * Opens the picker with false as the third argument, where the from-location picker passes
     * true. The chosen location goes through setToRootLocation.
     */
    private fun initializeToLocationUI() {
        initializeToLocation(defaultLocation)
        findViewById<TextView>(R.id.inventory_event_to_location)?.setOnClickListener { view ->
            LocationPickerDialogFragment.display(
                null, item, false, supportFragmentManager,
                object : LocationPickerDialogFragment.DismissListener {
                    override fun onDismiss(item: PickerData) {
                        setToRootLocation(item as Location)
                    }
                })
        }
    }

    /**
     * The callback receives whether the returned list is non-empty. A null list throws at the
     * not-null assertion.
     */
    private fun inventoryEventCheck(item: Item, callback: (Boolean) -> Unit) {
        execute(api.getAllInventoryEvents(item.id!!, true, 0.00001),
            onSuccess = {
                val events = it.list!!
                callback(events.isNotEmpty())
            }
        )
    }

    /**
     * Does nothing unless the item has an id and a from-location is set. While the request runs,
     * the label shows "--", and "?" is written when the UI unlocks. On success, the first event's
     * totalLocationQty (or ZERO for an empty list or null value) is pushed into fromInventory,
     * which updates the label.
     */
    private fun getInventoryEvent() {
        item.id?.let { itemId ->
            fromLocation?.let { fromLoc ->
                execute(api.getInventoryEvents(itemId, true, 0.00001, fromLoc.id),
                    lockUI = { findViewById<TextView>(R.id.inventory_event_from_inventory).text = getString(R.string.lbl_qty, "--", "") },
                    unlockUI = { findViewById<TextView>(R.id.inventory_event_from_inventory).text = getString(R.string.lbl_qty, "?", "") },
                    onSuccess = {
                        val result = it.list?.takeIf { it.isNotEmpty() }?.let {
                            it.first().totalLocationQty ?: Quantity.ZERO
                        } ?: Quantity.ZERO
                        fromInventory.value = result
                    }
                )
            }
        }
    }

    /**
     * Builds one TextInputLayout wrapping an EditText for each tracking type, hinted with the
     * type's name. Each edit is stored in trackingValues under that type.
     */
    private fun initializeTrackingUI() {

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        item.trackingTypeList?.forEach { trackingType ->
            trackingInputs.put(
                trackingType,
                TextInputLayout(this).apply {
                    layoutParams = params
                    // addView runs before the watcher is attached. Inside this block, editText
                    // resolves to the enclosing layout's property, so it must already refer to the
                    // field just added.
                    EditText(this@InventoryEventActivity).apply {
                        layoutParams = params
                        hint = trackingType.name
                        addView(this)
                        editText?.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(p0: Editable?) {}
                            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                            override fun onTextChanged(value: CharSequence?, p1: Int, p2: Int, p3: Int) {
                                trackingValues.put(trackingType, value.toString())
                            }
                        })
                    }
                }
            )
        }

        // trackingInputs is a HashMap with no fixed order, so the keys are sorted by name to give
        // a stable alphabetical order on screen.
        trackingInputs.keys.sortedBy { it.name }.forEach {
            findViewById<LinearLayout>(R.id.inventory_event_tracking_list).addView(trackingInputs[it])
        }
    }

    private fun hideFromLocationUI() {
        findViewById<TextView>(R.id.inventory_event_from_location_label).visibility = View.GONE
        findViewById<TextView>(R.id.inventory_event_from_location).visibility = View.GONE
        findViewById<TextView>(R.id.inventory_event_from_inventory).visibility = View.GONE
    }

    private fun hideToLocationUI() {
        findViewById<TextView>(R.id.inventory_event_to_location_label).visibility = View.GONE
        findViewById<TextView>(R.id.inventory_event_to_location).visibility = View.GONE
    }

    private fun showTrackingSection() {
        findViewById<TextView>(R.id.inventory_event_tracking_label).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.inventory_event_tracking_list).visibility = View.VISIBLE
    }

    /**
     * Runs synchronously. The working unit starts as the item's default unit, or else the first
     * possible unit. first() throws if the item has no possible units.
     */
    private fun fetchUOMData(callback: () -> Unit) {
        uoms = item.possibleUOMs
        uom = item.defaultUom ?: uoms.first()
        callback()
    }

    private fun fetchTrackingData(callback: () -> Unit) {
        callback()
    }

    private fun populateUOMSpinner() {
        val uomNames = uoms.map { it -> it.name }
        findViewById<Spinner>(R.id.inventory_event_quantity_uom).adapter = InterfaceUtil.makeDropDownAdapter(this, uomNames)
        findViewById<Spinner>(R.id.inventory_event_quantity_uom).setSelection(uomNames.indexOf(item.defaultUom?.name))
    }

    /**
     * defaultLocation is set before the request. The callback only runs when the response carries
     * a non-null list.
     */
    private fun fetchLocationData(callback: () -> Unit) {
        defaultLocation = getDefaultLocation()
        execute(api.getLocations(),
            onSuccess = {
                it.list?.let {
                    allLocations = it.toMutableList()
                    callback()
                }
            }
        )
    }

    /**
     * A user default location takes precedence over the company default. The company is asserted
     * non-null only when the user has none.
     */
    private fun getDefaultLocation(): Location? {
        var defaultLocation = DalmetroApplication.user.defaultLocation
        if (defaultLocation == null) defaultLocation = DalmetroApplication.company!!.defaultLocation
        return defaultLocation
    }

    /**
     * The fold keeps the last item-location entry whose parent is the given location. For example,
     * entries (parent 5 → default 7) and (parent 5 → default 9) give 9. That id is looked up in
     * allLocations. If nothing matches, the screen's defaultLocation field (not the argument) is
     * returned when it is in allLocations, otherwise null.
     */
    private fun findDefaultChildLocation(location: Location): Location? {
        var defaultChildId = item.itemLocationList.fold(null, { acc: Int? , itemLoc ->
            if (itemLoc.parentLocationId == location.id) itemLoc.defaultLocationId else acc
        })
        var defaultChildLocation = allLocations.filter { l -> l.id == defaultChildId }
                .takeIf { it.isNotEmpty() }?.first()
        if (defaultChildLocation == null)
            defaultChildLocation = if (allLocations.contains(defaultLocation)) defaultLocation else null
        return defaultChildLocation
    }

    /**
     * Has three outcomes: with no inventory, the label shows the no-locations message. A location
     * found in allLocations is narrowed to its default child, if any, and its stock is loaded.
     * Anything else shows the select-location prompt, which includes a null location unless the
     * list holds null.
     */
    private fun initializeFromLocation(location: Location?, hasInventory: Boolean) {
        if (!hasInventory) findViewById<TextView>(R.id.inventory_event_from_location).text = getString(R.string.error_inventory_no_locations)
        else if (allLocations.contains(location)) {
            var loc = if (location != null) findDefaultChildLocation(location) ?: location else location
            fromLocation = loc
            findViewById<TextView>(R.id.inventory_event_from_location).text = fromLocation!!.fullName
            getInventoryEvent()
        }
        else findViewById<TextView>(R.id.inventory_event_from_location).text = getString(R.string.select_location)

    }

    /**
     * Same narrowing as the from side, without an inventory check or a stock lookup.
     */
    private fun initializeToLocation(location: Location?) {
        if (allLocations.contains(location)) {
            var loc = if (location != null) findDefaultChildLocation(location) ?: location else location
            toLocation = loc
            findViewById<TextView>(R.id.inventory_event_to_location).text = toLocation!!.fullName
        }
        else findViewById<TextView>(R.id.inventory_event_to_location).text = getString(R.string.select_location)

    }

    /**
     * A picked location missing from allLocations is appended first, so the next contains check
     * passes and later lookups can find it. A null pick shows the select-location prompt.
     */
    internal fun setFromRootLocation(location: Location?) {
        if (!allLocations.contains(location) && location != null) allLocations.add(location)
        if (allLocations.contains(location)) {
            location?.let {
                fromLocation = it
                findViewById<TextView>(R.id.inventory_event_from_location).text = it.fullName
                getInventoryEvent()
            }
        }
        else findViewById<TextView>(R.id.inventory_event_from_location).text = getString(R.string.select_location)
    }

    /**
     * Unlike the from side, a picked location is not appended. If it is absent from allLocations,
     * toLocation keeps its old value and the prompt is shown.
     */
    internal fun setToRootLocation(location: Location?) {
        if (allLocations.contains(location)) {
            toLocation = location
            location?.let { findViewById<TextView>(R.id.inventory_event_to_location).text = it.fullName }
        }
        else findViewById<TextView>(R.id.inventory_event_to_location).text = getString(R.string.select_location)
    }

    /**
     * The null check means repeated calls attach only one watcher. qty is rebuilt from the whole
     * field text after each change.
     */
    private fun addQtyChangeListener() {
        if (textWatcher == null) {
            textWatcher = object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    qty = Quantity(text.toString())
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            }
            findViewById<EditText>(R.id.inventory_event_quantity).addTextChangedListener(textWatcher)
        }
    }

    /**
     * Position i maps to uoms[i]. If the item has no unit by that name, the default unit is used.
     * If both are null, uom keeps its previous value. The from-inventory label is then redrawn in
     * the chosen unit.
     */
    private fun addUOMSpinnerSelectListener() {
        findViewById<Spinner>(R.id.inventory_event_quantity_uom).onItemSelectedListener = makeSpinnerWatcherIndex { i ->
            uoms.map { it -> it.name }.let {
                (item.getUOMbyName(it[i]) ?: item.defaultUom)?.let { selectedUom -> uom = selectedUom }
                findViewById<TextView>(R.id.inventory_event_from_inventory).text = uoms[i].getQtyAtLocationString()
            }
        }
    }

    /**
     * After each step, setText fires the quantity watcher, which reassigns qty from the text now
     * shown.
     */
    private fun addQuantityButtonHandlers() {
        findViewById<ImageButton>(R.id.inventory_event_quantity_less).setOnClickListener {
            qty.decrement()
            findViewById<EditText>(R.id.inventory_event_quantity).setText(qty.toString())
        }

        findViewById<ImageButton>(R.id.inventory_event_quantity_more).setOnClickListener {
            qty.increment()
            findViewById<EditText>(R.id.inventory_event_quantity).setText(qty.toString())
        }
    }

    /**
     * The stored stock is in the default unit, so it is shown unchanged for that unit. For any
     * other unit it goes through item.getQuantityInUOM first.
     */
    private fun Uom.getQtyAtLocationString(): String {
        return if (this.id == item.defaultUom?.id) {
            getString(R.string.lbl_qty, fromInventory.value.toString(), this.abbreviation.toString())
        } else {
            getString(R.string.lbl_qty, item.getQuantityInUOM(fromInventory.value, this).toString(), this.abbreviation.toString())
        }
    }
    /**
     * Uses the unit currently selected in the spinner, so the fromInventory subscriber always
     * renders in the chosen unit.
     */
    private fun Quantity.getQtyAtLocationString(): String {
        val uom = uoms[findViewById<Spinner>(R.id.inventory_event_quantity_uom).selectedItemPosition]
        return if (uom.id == item.defaultUom?.id) {
            getString(R.string.lbl_qty, this.toString(), uom.abbreviation.toString())
        } else {
            getString(R.string.lbl_qty, item.getQuantityInUOM(this, uom).toString(), uom.abbreviation.toString())
        }
    }

    /**
     * The && short-circuits, so tracking errors are only flagged when the location check passes.
     */
    private fun validateData(): Boolean {
        return validateLocations() && validateTracking()
    }

    private fun validateLocations(): Boolean {
        return when (eventType) {
            InventoryEventType.MOVE -> {
                true
            }
            else -> true
        }
    }

    /**
     * The first pass marks every blank tracking field "Required". The second pass parses each
     * typed value of a DATE type with the MM/dd/yyyy pattern and marks any value that throws
     * ParseException. Both passes run, so one save shows all errors at once.
     */
    private fun validateTracking(): Boolean {
        var isValid = true

        trackingInputs.entries.forEach {
            if (it.value.editText?.text.toString().isBlank()) {
                it.value.error = "Required"
                isValid = false
            }
        }

        @SuppressLint("SimpleDateFormat")
        val formatter = SimpleDateFormat("MM/dd/yyyy")
        trackingValues.entries.forEach {
            /* Date Tracking Type Check */
            if (it.key.trackingDataType == TrackingDataTypeConst.DATE) {
                try {
                    formatter.parse(it.value)
                } catch (exception: ParseException) {
                    trackingInputs[it.key]?.error = "Date not formatted as MM/DD/YYYY"
                    isValid = false
                }
            }
        }

        return isValid
    }

    /**
     * ADD and CYCLE submit toLocation, REMOVE and MOVE submit fromLocation, and other types submit
     * defaultLocation. MOVE uses the constructor that also takes toLocation and no event type.
     * Save is disabled while the request runs and re-enabled on unlock only when the flag is
     * false. Success returns RESULT_OK and closes the screen. On failure, only the "304" error
     * value shows a toast.
     */
    private fun sendInventoryEvent() {
        val locationForSubmission = when (eventType) {
            InventoryEventType.ADD -> toLocation
            InventoryEventType.CYCLE -> toLocation
            InventoryEventType.REMOVE -> fromLocation
            InventoryEventType.MOVE -> fromLocation
            else -> defaultLocation
        }

        val inventoryEvent = if (eventType == InventoryEventType.MOVE) InventoryEvent(
            item, qty, uom, locationForSubmission, toLocation, trackingValues, notes, cost
        ) else InventoryEvent(
            item, eventType, qty, uom, locationForSubmission, trackingValues, notes, cost
        )

        execute(api.createInventoryEvent(inventoryEvent),
            lockUI = {
                optionsMenu.get(R.id.action_save).isEnabled = false
                showLoadingSpinner()
            },
            unlockUI = {
                if (!it) optionsMenu.get(R.id.action_save).isEnabled = true
                hideLoadingSpinner()
            },
            onSuccess = {
                setResult(Activity.RESULT_OK)
                finish()
            },
            onFailure = {
                when (it?.errorObjectValue) {
                    "304" -> ToastUtil.showLong(this@InventoryEventActivity, getString(R.string.error_location_selection_required))
                    else -> {
                    }
                }
            }
        )
    }

    /**
     * The swipe-refresh indicator serves as the loading spinner. initializeUI disables the swipe
     * gesture, so it only appears through these two methods.
     */
    private fun showLoadingSpinner() {
        findViewById<SwipeRefreshLayout>(R.id.inventory_event_refresh).isRefreshing = true
    }

    private fun hideLoadingSpinner() {
        findViewById<SwipeRefreshLayout>(R.id.inventory_event_refresh).isRefreshing = false
    }
}
