/*
 * Lets the user edit one sales order line item passed in the launching intent and returns it as
 * the activity result. onCreate first copies the line item into the view model and fills defaults,
 * then inflates a sale or misc layout by line type, then fills the fields, then attaches
 * listeners. From then on, quantity, price, total, discount, cost, unit and location edits are
 * written into the shared line item, and price and total are shown again after each change. Saving
 * validates the input, copies the misc description, makes credit totals negative and returns the
 * line item serialized under SALES_ORDER_LINE_ITEM.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.util.Util
import com.dalmetro.boxstormmobile.viewmodels.LineItemEditViewModel
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding3.widget.textChanges
import java.math.BigDecimal

// Activity for editing line items
class LineItemActivity : BxActivity() {

    /**
     * Created on first access from the activity's ViewModelProvider; the line item it holds is the
     * single object every field, listener and the save action read and write.
     */
    val model: LineItemEditViewModel by lazy {
        ViewModelProviders.of(this).get(LineItemEditViewModel::class.java)
    }

    /**
     * Set only by parseItemSpecificExtras for SALE and CREDIT_RETURN lines, and read only on those
     * paths (inflateAndBindSale and addLocationSelectHandler), so other line types never touch
     * this lateinit field.
     */
    private lateinit var orderLocations: Array<Location>
    /**
     * Quantity from the last inventory response for the selected location, kept unconverted so
     * that a later unit change can convert it again; it stays ZERO until a location response
     * arrives.
     */
    private var locationQuantity: Quantity = Quantity.ZERO
    /**
     * The on-hand figure shown for the selected location, in the selected unit.
     */
    private var onHandQuantity: Quantity = Quantity.ZERO


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_item)

        //Set up custom toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Must run before the layout is chosen, because inflateAndBindSale reads orderLocations,
        // which is set here for sale and return lines.
        parseIntentExtras()
        title = model.getTitle()

        // initialize the appearance and handle the type
        when(model.salesOrderLineItem?.salesOrderItemType) {
            SalesOrderLineItemType.NOTE -> gotNoteOption()
            SalesOrderLineItemType.MISC_SALE -> inflateAndBindMisc()
            SalesOrderLineItemType.MISC_CREDIT -> inflateAndBindMisc()
            SalesOrderLineItemType.SALE -> inflateAndBindSale()
            SalesOrderLineItemType.CREDIT_RETURN -> inflateAndBindSale()
            SalesOrderLineItemType.FLAT_RATE_TAX -> inflateAndBindMisc()
            else -> {}
        }

        // These run after inflation because several ids they look up exist only in the inflated
        // stub layouts; for sale and return lines this also replaces the item description that
        // inflateAndBindSale just showed with the line item's own description.
        this.setupDescriptionField()
        this.setupCostField()
        this.setupDiscountField()
        this.setupPriceField()
        this.setupQuantityField()
        this.setupUOMField()
        this.setupTotalField()

        // Registered after the quantity field is filled, so the initial text is in place when the
        // Rx listener below first reads it.
        this.initializeButtonHandlers() //sets up button handlers for quantity segmented buttons
        initializePricingListeners() //setup listeners for updating pricing fields
    }

    /**
     * Reached for NOTE lines from onCreate, parseIntentExtras and setupDescriptionField; it always
     * throws, so a note line item ends the activity's creation.
     */
    private fun gotNoteOption() {
        // Notes are handled in the fragment, so this should never be reached
        throw IllegalArgumentException("Note is implemented in the fragment - shouldn't ever get here")
    }

    private fun setupDescriptionField() {
        // The same description id is read as a plain TextView for sale and return lines and as a
        // TextInputLayout for misc and tax lines, in line with the stub layout chosen in onCreate
        // for that type.
        when (model.salesOrderLineItem?.salesOrderItemType) {
            SalesOrderLineItemType.SALE -> {
                val descriptionField = this.findViewById<TextView>(R.id.line_item_edit_description)
                descriptionField.text = model.salesOrderLineItem?.description
            }
            SalesOrderLineItemType.NOTE -> gotNoteOption()
            SalesOrderLineItemType.MISC_SALE -> {
                val descriptionField = this.findViewById<TextInputLayout>(R.id.line_item_edit_description).editText
                descriptionField?.setText(model.salesOrderLineItem?.description)
            }
            SalesOrderLineItemType.CREDIT_RETURN -> {
                val conditionField = this.findViewById<TextView>(R.id.line_item_edit_description)
                conditionField.text = model.salesOrderLineItem?.description
            }
            SalesOrderLineItemType.MISC_CREDIT -> {
                val descriptionField = this.findViewById<TextInputLayout>(R.id.line_item_edit_description).editText
                descriptionField?.setText(model.salesOrderLineItem?.description)
            }
            SalesOrderLineItemType.FLAT_RATE_TAX -> {
                val descriptionField = this.findViewById<TextInputLayout>(R.id.line_item_edit_description).editText
                descriptionField?.setText(model.salesOrderLineItem?.description)
            }
            else -> {}
        }
    }

    private fun setupDiscountField() {
        val discountField = findViewById<TextInputEditText>(R.id.line_item_edit_discount)
        // Multiplies the stored discount by 100 before display, so a stored 0.1 is shown as
        // "10.0"; null is shown as "0.0".
        val displayDiscount: Float = (model.salesOrderLineItem?.discount ?: 0f) * 100 //change to percentage for display
        discountField.setText(displayDiscount.toString())
    }

    private fun setupCostField() {
        when (model.salesOrderLineItem?.salesOrderItemType) {
            // The cost label and input are only hidden, not removed, so they still take their
            // space in the layout.
            SalesOrderLineItemType.FLAT_RATE_TAX, SalesOrderLineItemType.MISC_SALE, SalesOrderLineItemType.MISC_CREDIT -> {
                //in the case of flat rate tax and misc items, we aren't really interested in the cost
                findViewById<TextView>(R.id.line_item_edit_cost_label).visibility = View.INVISIBLE
                findViewById<TextInputEditText>(R.id.line_item_edit_cost_input).visibility = View.INVISIBLE
            }
            else -> {}
        }
    }

    private fun setupPriceField() {
        val priceField = findViewById<TextInputEditText>(R.id.line_item_edit_price)
        // The !! relies on parseIntentExtras having set a non-null price whenever a line item is
        // present.
        priceField.setText(model.salesOrderLineItem?.price!!.toString())
    }

    private fun setupQuantityField() {
        val quantityField = findViewById<TextInputLayout>(R.id.line_item_edit_quantity).editText!!
        // Falls back to "1.0", the same default parseIntentExtras gives a null quantity.
        quantityField.setText(model.salesOrderLineItem?.quantity?.toString() ?: "1.0")
    }

    private fun setupUOMField() {
        // Sales and returns take their units from the item; everything else loads them from the API
        if(model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.SALE || model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.CREDIT_RETURN){
            // addUOMSelectHandler indexes allUOMs by spinner position, so the item's unit names
            // must be in the same order as its units.
            model.salesOrderLineItem?.item?.possibleUOMs?.toList()?.let { model.allUOMs = it }
            model.salesOrderLineItem?.item?.possibleUOMNames?.toList()?.let { model.uomNames = it }

            this.attachAndBindUOMSpinner()

        } else {
            // The spinner is only attached when the response arrives, so until then it has no
            // adapter and no selection handler.
            execute(api.getUOMs()) { response ->
                response.list?.let { model.allUOMs = it.toList() }
                // Names are unit abbreviations, one for each unit, so a spinner position is also an
                // index into allUOMs.
                model.uomNames = model.allUOMs.asSequence().map { it.abbreviation ?: "" }.toList()

                this.attachAndBindUOMSpinner()
            }
        }
    }

    private fun attachAndBindUOMSpinner() {
        // The handler is attached before the saved unit is selected so that this selection also
        // runs it, which fills the on-hand figure and the price fields.
        this.attachAdapter(model.uomNames)
        this.addUOMSelectHandler()
        // Matches the line item's uomId against each unit id converted to Int; if no unit matches,
        // indexOfFirst returns -1.
        val setUOMIndex = model.allUOMs.indexOfFirst { it.id?.toInt() == model.salesOrderLineItem?.uomId }
        findViewById<Spinner>(R.id.line_item_edit_uom).setSelection(setUOMIndex, true)
    }

    private fun setupTotalField() {
        val totalField = findViewById<TextInputEditText>(R.id.line_item_edit_total)
        // Shows "0.00" when the total is null, although parseIntentExtras has already defaulted it
        // to 0f.
        totalField.setText(model.salesOrderLineItem?.total?.toString() ?: "0.00")
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Shows the save action from the shared main menu on this screen.
        menu?.findItem(R.id.action_save)?.isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_save -> {

                // Returning true on failed validation consumes the click and keeps the activity
                // open with the field error shown.
                if ( !validateInputs() ) { return true }


                if (model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.MISC_SALE || model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.MISC_CREDIT || model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.FLAT_RATE_TAX) {
                    // Only misc and tax lines have an editable description, so only their text is
                    // copied back; price, quantity, total, discount and cost are already in the
                    // line item from the listeners.
                    model.salesOrderLineItem?.description = findViewById<TextInputLayout>(R.id.line_item_edit_description).editText?.text.toString()
                }

                if (model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.CREDIT_RETURN || model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.MISC_CREDIT) {
                    // Prices and totals are always shown as positive numbers (see updateFields).
                    // The sign is applied only here, when saving, so a shown 12.50 returns as
                    // -12.5, and a line saved again stays negative.
                    model.salesOrderLineItem?.total = model.salesOrderLineItem?.total?.let { -Math.abs(it) }
                }

                val bundledLineItem = Bundle()
                // The caller reads the edited line item back from the result under the same key it
                // was passed in with.
                bundledLineItem.putSerializable("SALES_ORDER_LINE_ITEM", model.salesOrderLineItem)
                val intentToSend = Intent().putExtras(bundledLineItem)
                setResult(Activity.RESULT_OK, intentToSend)
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun validateInputs() : Boolean {
        // NOTE and any unknown or null type throw here instead of returning false, so save can
        // never return those line items.
        return when (model.salesOrderLineItem?.salesOrderItemType) {
            SalesOrderLineItemType.SALE ->
                // We won't validate anything in the case of a sale, we'll pick defaults
                true
            SalesOrderLineItemType.CREDIT_RETURN ->
                // We won't validate anything in the case of a return, we'll pick defaults
                true
            SalesOrderLineItemType.MISC_SALE ->
                this.validateMiscDescription()
            SalesOrderLineItemType.MISC_CREDIT ->
                this.validateMiscDescription()
            SalesOrderLineItemType.FLAT_RATE_TAX ->
                this.validateMiscDescription()
            SalesOrderLineItemType.NOTE ->
                // we shouldn't ever get here
                throw NotImplementedError("An operation is not implemented: Shouldn't get here; Note is handled in fragment")
            else ->
                throw NotImplementedError("An operation is not implemented: Unknown Line Item Type")

        }
    }

    private fun validateMiscDescription() : Boolean {
        // Blank text, including text that is only whitespace, counts as missing.
        if (findViewById<TextInputLayout>(R.id.line_item_edit_description).editText?.text.isNullOrBlank()) {
            // The error is shown on the TextInputLayout, which wraps the edit text read above.
            findViewById<TextInputLayout>(R.id.line_item_edit_description).error = "Description is required"
            return false
        } else {
            return true
        }
    }

    private fun addUOMSelectHandler() {
        // The position given to the lambda indexes allUOMs, which holds because the spinner
        // adapter was built from uomNames in the same order.
        findViewById<Spinner>(R.id.line_item_edit_uom).onItemSelectedListener =
            makeSpinnerWatcherIndex { index ->
                val selectedUOM = model.allUOMs[index]
                model.salesOrderLineItem?.uom = selectedUOM
                if (model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.SALE || model.salesOrderLineItem?.salesOrderItemType == SalesOrderLineItemType.CREDIT_RETURN) {
                    if (model.salesOrderLineItem?.item?.itemType == ItemType.KIT || model.salesOrderLineItem?.item?.itemType == ItemType.INVENTORY) {
                        // Only kit and inventory items are stock counted, so only they convert the
                        // stored location quantity into the newly chosen unit; other items keep
                        // the on-hand text unchanged.
                        onHandQuantity = model.salesOrderLineItem?.item?.getQuantityInUOM(locationQuantity, selectedUOM) ?: Quantity.ZERO
                        findViewById<TextView>(R.id.line_item_edit_on_hand).setText(onHandQuantity.toString())
                    }
                }
                // Shows price and total again, because a unit change may change what the line item
                // holds for them.
                this.updateFields()
            }
    }

    private fun addLocationSelectHandler() {
        // The position given to the lambda indexes orderLocations, because the location adapter
        // was built from orderLocations in the same order.
        findViewById<Spinner>(R.id.line_item_edit_location_spinner).onItemSelectedListener =
            makeSpinnerWatcherIndex { index ->
                val selectedLocation = this.orderLocations[index]
                model.salesOrderLineItem?.pickLocation = selectedLocation
                // The item id is forced with !!, so this handler requires a line item with an item
                // id; each location change starts a new request whose callback overwrites both
                // quantities.
                execute(api.getInventoryEvents(model.salesOrderLineItem?.item?.id!!, true, 0.00001, selectedLocation.id)) { response ->
                    if ( response.list!!.isNotEmpty() ) {
                        // Only the first inventory event's total location quantity is used; a null
                        // value becomes ZERO.
                        locationQuantity = response.list?.first()?.totalLocationQty ?: Quantity.ZERO

                        // The ratio goes through its string form so 0.1f becomes BigDecimal 0.1
                        // and not its exact binary float value.
                        onHandQuantity = locationQuantity.multiply(model.salesOrderLineItem?.let { BigDecimal(it.getUOMRatio().toString()) })
                        findViewById<TextView>(R.id.line_item_edit_on_hand).setText(onHandQuantity.toString())
                    } else {
                        // An empty response means no stock at that location, so both quantities
                        // drop to zero and the on-hand field shows zero.
                        locationQuantity = Quantity.ZERO
                        onHandQuantity = Quantity.ZERO
                        findViewById<TextView>(R.id.line_item_edit_on_hand).setText(onHandQuantity.toString())
                    }
                }
            }

        // The default location is looked up under the root parent of the first order location, if
        // there is one.
        val rootOrderLocation: Location? = this.orderLocations.firstOrNull()?.rootParentLocation
        // Null when there are no order locations, no root parent or no item; in that case no
        // default is selected and the spinner keeps its first entry.
        var defaultItemLoc : ItemLocation? = rootOrderLocation?.let { model.salesOrderLineItem?.item?.getDefaultLocation(it) }

        // The item's default location is found in orderLocations with indexOf, which depends on
        // how Location defines equality.
        defaultItemLoc?.defaultLocation?.let { this.orderLocations.indexOf(it) }?.let {
            findViewById<Spinner>(R.id.line_item_edit_location_spinner).setSelection(
                it
            )
        }

    }

    private fun parseIntentExtras() {
        val bundledLineItem = this.intent.extras
        if (bundledLineItem != null) {
            // When extras are present, the line item entry must be there, because casting a
            // missing value to the non-null type throws; with no extras at all, the model keeps
            // whatever line item it already held.
            model.salesOrderLineItem = bundledLineItem.getSerializable("SALES_ORDER_LINE_ITEM") as SalesOrderLineItem
        }

        model.salesOrderLineItem?.also { item ->
            // set defaults
            item.quantity = item.quantity ?: 1.0F
            // Stores the discount already scaled by 100; setupDiscountField scales the stored
            // value again for display.
            item.discount = (item.discount ?: 0F) * 100 //turn this into a percentage for display

            // Keeps an existing line price; otherwise it uses the catalogue item's price parsed
            // from its text, so a null line price with item price 4.99 gives 4.99f, and anything
            // Util.toFloat cannot parse gives 0f.
            val price = item.price ?: (Util.toFloat(item.item?.price.toString()) ?: 0f)
            item.price = price

            item.total = item.total ?: 0f
            // Fills null fields only, so values that came with the line item are never
            // overwritten.
            item.deleted = item.deleted ?: false

            // Only sale and return lines read the location list; misc and tax lines leave
            // orderLocations uninitialized.
            when (item.salesOrderItemType) {
                SalesOrderLineItemType.NOTE ->
                    this.gotNoteOption()
                SalesOrderLineItemType.SALE ->
                    this.parseItemSpecificExtras()
                SalesOrderLineItemType.CREDIT_RETURN ->
                    this.parseItemSpecificExtras()
                else -> {}
            }
        }
    }

    private fun initializeButtonHandlers() {
        val incrementQuantityButton = findViewById<ImageButton>(R.id.line_item_edit_increment)
        incrementQuantityButton.setOnClickListener {
            // After the line item changes its own quantity, the new value is written into the
            // field, and that text change also triggers the quantity listener in
            // initializePricingListeners, which reads it back and shows price and total again.
            model.salesOrderLineItem?.incrementQuantity()

            val qtyField = this.findViewById<TextInputLayout>(R.id.line_item_edit_quantity).editText!!
            qtyField.setText(model.salesOrderLineItem?.quantity.toString())
        }

        val decrementQuantityButton = findViewById<ImageButton>(R.id.line_item_edit_decrement)
        decrementQuantityButton.setOnClickListener {
            model.salesOrderLineItem?.decrementQuantity()

            val qtyField = this.findViewById<TextInputLayout>(R.id.line_item_edit_quantity).editText!!
            qtyField.setText(model.salesOrderLineItem?.quantity.toString())
        }
    }

    private fun initializePricingListeners() {
        // Update the quantity in the item model whenever the quantity field changes, then refresh the price fields
        val qtyField = this.findViewById<TextInputLayout>(R.id.line_item_edit_quantity).editText!!
        // RxBinding's textChanges emits the current text when subscribed, so this runs once at
        // setup with the value from setupQuantityField and again on every edit.
        qtyField.textChanges()
            .doOnEach { changedQuantityEach ->
                if (changedQuantityEach.value.toString().isNotEmpty()) {
                    model.salesOrderLineItem?.quantity = Util.toFloat(changedQuantityEach.value.toString())
                    this.updateFields()
                }
            }.subscribe()


        // Reformats these fields when they lose focus, so money values always end up with two
        // decimals.
        this.zeroOnClear(findViewById(R.id.line_item_edit_price))
        this.zeroOnClear(findViewById(R.id.line_item_edit_total))
        this.zeroOnClear(findViewById(R.id.line_item_edit_cost_input))


        val discountField = findViewById<TextInputEditText>(R.id.line_item_edit_discount)
        // Puts "0" in an empty discount field when focus leaves it; this is text only, and the
        // discount watcher below ignores it because the field no longer has focus.
        discountField.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (discountField.text.toString().isEmpty()) {
                    discountField.setText("0")
                }
            }
        }

        findViewById<TextInputEditText>(R.id.line_item_edit_price).addTextChangedListener(
            makeTextWatcher {
                // The focus check makes the watcher react only to the user's typing; updateFields
                // and the total watcher also set this text, and without the check each setText
                // would feed back into the model.
                if (currentFocus == findViewById<TextInputEditText>(R.id.line_item_edit_price)) {
                    val newPrice = Util.toFloat(it)
                    model.salesOrderLineItem?.price = newPrice

                    val totalView = findViewById<TextInputEditText>(R.id.line_item_edit_total)
                    // Shows whatever total the line item holds after its price was set; the total
                    // field is not focused, so its own watcher does not fire.
                    totalView.setText(String.format("%.2f", model.salesOrderLineItem?.total))
                }
            }
        )

        findViewById<TextInputEditText>(R.id.line_item_edit_total).addTextChangedListener(
            makeTextWatcher {
                // Same focus guard as the price watcher, so writing the price from here does not
                // start the price watcher again.
                if (currentFocus == findViewById<TextInputEditText>(R.id.line_item_edit_total)) {
                    val newTotal = Util.toFloat(it)
                    model.salesOrderLineItem?.total = newTotal

                    val priceView = findViewById<TextInputEditText>(R.id.line_item_edit_price)
                    priceView.setText(String.format("%.2f", model.salesOrderLineItem?.price))
                }
            }
        )

        findViewById<TextInputEditText>(R.id.line_item_edit_discount).addTextChangedListener(
            makeTextWatcher {
                if (currentFocus == findViewById<TextInputEditText>(R.id.line_item_edit_discount)) {
                    val newValue = Util.toFloat(it)
                    // The typed value is stored as entered, so typing 10 stores 10 in the line
                    // item, unlike the scaling done in parseIntentExtras and setupDiscountField.
                    model.salesOrderLineItem?.discount = newValue

                    val valueView = findViewById<TextInputEditText>(R.id.line_item_edit_total)
                    valueView.setText(String.format("%.2f", model.salesOrderLineItem?.total))
                }
            }
        )

    }

    /**
     * On losing focus an empty field becomes "0.00" and any other text is parsed and shown again
     * with two decimals, so "3.5" becomes "3.50".
     */
    private fun zeroOnClear(view: TextView) {
        view.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (view.text.toString().isEmpty()) {
                    view.text = "0.00"
                } else {
                    view.text = String.format("%.2f", Util.toFloat(view.text.toString()))
                }
            }
        }
    }

    /**
     * Called after quantity or unit changes; because the price and total fields are not focused
     * then, their watchers skip these setText calls.
     */
    private fun updateFields() {

        // the total of a credit return or misc credit line item should be negative
        val priceUpdate = (model.salesOrderLineItem?.price ?: 0f)
            .let { if (it < 0f) { it * -1 } else { it } }
        // Shows the price as a positive number with two decimals, so a stored -4.5 appears as
        // "4.50".
        findViewById<TextInputEditText>(R.id.line_item_edit_price).setText(String.format("%.2f", priceUpdate))

        // the total of a return line item should be negative
        val totalUpdate = (model.salesOrderLineItem?.total ?: 0f)
            .let { if (it < 0f) { it * -1 } else { it } }
        // The total is also shown as a positive number, so a saved credit total of -12.5 appears
        // as "12.50" when the line is edited again.
        findViewById<TextInputEditText>(R.id.line_item_edit_total).setText(String.format("%.2f", totalUpdate))
    }


    private fun attachAdapter(dropdownOptionList: List<String>) {
        // Used only for the unit spinner; the list order sets the positions that
        // addUOMSelectHandler reads from allUOMs.
        findViewById<Spinner>(R.id.line_item_edit_uom).adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item,
            dropdownOptionList
        )
    }

    private fun inflateAndBindSale()  {
        // A ViewStub leaves the view tree once inflated, so the layout is set and inflated through
        // lookups made before that, and this function can run only once per activity.
        findViewById<ViewStub>(R.id.line_item_edit_item_info).setLayoutResource(R.layout.line_item_edit_sale)
        findViewById<ViewStub>(R.id.line_item_edit_item_info).inflate()

        // Setup Location Dropdown
        if ( model.salesOrderLineItem?.item?.itemType != ItemType.SHIPPING && model.salesOrderLineItem?.item?.itemType != ItemType.SERVICE) {
            findViewById<ViewStub>(R.id.line_item_edit_location_info).setLayoutResource(R.layout.line_item_edit_location)
            findViewById<ViewStub>(R.id.line_item_edit_location_info).inflate()

            // Built from orderLocations in order, so spinner positions match array indexes in
            // addLocationSelectHandler.
            val dropdownLocationsList = this.orderLocations.map { it.displayName }
            findViewById<Spinner>(R.id.line_item_edit_location_spinner).adapter = ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                dropdownLocationsList
            )
            this.addLocationSelectHandler()
        } else {
            findViewById<TextInputEditText>(R.id.line_item_edit_cost_input).isEnabled = true
            // Seeds the line cost from the catalogue item's cost; a null item cost leaves the line
            // cost null.
            model.salesOrderLineItem?.cost = model.salesOrderLineItem?.item?.cost?.bigDecimal?.toFloat()
            findViewById<TextInputEditText>(R.id.line_item_edit_cost_input).addTextChangedListener(
                makeTextWatcher {
                    // The same focus guard as the pricing watchers; typed cost goes straight into
                    // the line item.
                    if (currentFocus == findViewById<TextInputEditText>(R.id.line_item_edit_cost_input)) {
                        val newCost = Util.toFloat(it)
                        model.salesOrderLineItem?.cost = newCost
                    }
                }
            )
        }

        val imageView = findViewById<ImageView>(R.id.line_item_edit_image)
        // Util.setItemImage receives the item's image link list, which may be null.
        Util.setItemImage(imageView, model.salesOrderLineItem?.item?.imageLinkList)

        val itemName = findViewById<TextView>(R.id.line_item_edit_item_name)
        itemName.text = model.salesOrderLineItem?.item?.name ?: ""

        val description = findViewById<TextView>(R.id.line_item_edit_description)
        description.text = model.salesOrderLineItem?.item?.description ?: ""

        val costInputField = findViewById<TextInputEditText>(R.id.line_item_edit_cost_input)
        // Runs for every sale and return line, so on the location path the cost field, enabled or
        // not, still shows the catalogue cost formatted by Util.toMoneyString.
        costInputField.setText(Util.toMoneyString(model.salesOrderLineItem?.item?.cost?.bigDecimal?.toFloat()))
    }

    private fun inflateAndBindMisc() {
        // Misc, misc credit and flat rate tax lines share this layout, whose description is a
        // TextInputLayout that the user can edit.
        findViewById<ViewStub>(R.id.line_item_edit_item_info).setLayoutResource(R.layout.line_item_edit_misc)
        findViewById<ViewStub>(R.id.line_item_edit_item_info).inflate()
    }

    private fun parseItemSpecificExtras() {
        val extraLocationList = intent.getSerializableExtra("ALL_LOCATIONS_LIST")
        // The extra is accepted only when it is an array whose every element is a Location; an
        // empty array passes this check and becomes an empty list.
        if (extraLocationList is Array<*> && extraLocationList.all { e -> e is Location }) {
            @Suppress("UNCHECKED_CAST")
            this.orderLocations = extraLocationList as Array<Location>
        } else {
            // An absent or mistyped extra still initializes the lateinit field, so the location
            // spinner is built with no entries instead of throwing.
            this.orderLocations = emptyArray()
        }
    }
}
