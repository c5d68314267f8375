/*
 * Builds the general-details form for the item held in the host ItemEditActivity's model, filling
 * each input from model.item and attaching a watcher that writes edits straight back into that
 * item. Once the view exists, initializeUI decides from the item type which weight, cost and price
 * controls apply. It also registers the scanner inputs and starts async fetches of tags and units
 * of measure, whose callbacks fill the dropdowns. Choosing a vendor goes through VendorActivity
 * with SELECT_VENDOR and comes back through onActivityResult. For existing items, a second set of
 * watchers adds "*" to the activity title to flag unsaved edits; the activity reference lives only
 * between onAttach and onDetach.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dalmetro.boxstormmobile.ItemEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.VendorActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Constants
import com.dalmetro.boxstormmobile.dalmetro_objects.Tag
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.WeightUnit
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.ui_components.ScannerInputView
import com.dalmetro.boxstormmobile.util.PermissionUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.Util
import com.dalmetro.boxstormmobile.viewmodels.ItemEditGeneralViewModel
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout
import com.hootsuite.nachos.NachoTextView
import com.hootsuite.nachos.terminator.ChipTerminatorHandler

import java.math.BigDecimal

import pl.aprilapps.easyphotopicker.EasyImage

class ItemEditGeneralFragment : BxFragment() {
    /**
     * Set in onAttach and cleared in onDetach. Every initializer reaches the item through
     * _activity?.run, so while detached they do nothing instead of failing.
     */
    private var _activity: ItemEditActivity? = null
    /**
     * Scoped to this fragment. It holds the fetched tags and UOMs, the starting weight unit and
     * the starting tag names, while the item being edited stays in the activity's model.
     */
    val fragmentModel: ItemEditGeneralViewModel by lazy {
        ViewModelProviders.of(this).get(ItemEditGeneralViewModel::class.java)
    }

    companion object {
        /**
         * Used both as the request code for the image chooser and for the permission request; this
         * class has no branch for it in onActivityResult.
         */
        private const val GET_IMAGE = 0
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast to ItemEditActivity throws if another activity type hosts the fragment; the
        // nullable cast only tolerates a null activity.
        _activity = activity as ItemEditActivity?
    }

    /**
     * Only RESULT_OK results for request SELECT_VENDOR, the vendor picker, are handled. Everything
     * else is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // vendor picked in VendorActivity
                IntentCode.SELECT_VENDOR -> {
                    // Setting the label text below also fires the vendor label's watchers,
                    // including the pending-change watcher that adds "*" to the title of an
                    // existing item.
                    val vendor = data?.getSerializableExtra("VENDOR") as Vendor
                    val vendorView = requireView().findViewById<TextView>(R.id.item_edit_vendor)
                    vendorView.text = vendor.displayName
                    _activity?.run {
                        model.item?.vendorId = vendor.id?.toLong()
                        model.item?.vendor = vendor
                    }
                }
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_item_edit_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeUI looks views up through requireView and the activity, so it can only run
        // once the view has been created.
        initializeUI()
    }
    
    override fun onDetach() {
        // Clearing the reference stops the fragment from holding on to the activity. Async fetch
        // callbacks that arrive later see null and skip their work.
        _activity = null
        super.onDetach()
    }

    private fun initializeUI() {
        // Pull-to-refresh is turned off for the user, but the layout is still handed to the
        // activity as its refreshLayout.
        requireView().findViewById<SwipeRefreshLayout>(R.id.item_edit_refresh).isEnabled = false
        _activity?.refreshLayout = requireView().findViewById(R.id.item_edit_refresh)

        // Each initializer sets its field's text before adding its own watcher. setChangeListeners
        // runs only after all of them, so loading the starting values does not mark the title as
        // changed.
        initializeImageButton()
        initializeItemTypeField()
        initializeNameField()
        initializeDescriptionField()
        initializePriceInput()
        initializeUPCInput()
        initializeSKUInput()
        initializeURLInput()
        initializeUOMSpinner()
        _activity?.run {
            // Kits and inventory items get weight controls, and kits also have the price disabled
            // because it is calculated. Shipping and service items hide the weight controls and
            // show cost instead. A null type keeps the layout's defaults.
            when (model.itemType) {
                ItemType.KIT -> {
                    initializeWeightInput()
                    initializeWeightUnitSpinner()
                    // The disabled price field does not react to taps, so a mask view over it
                    // shows the snackbar explaining that the kit price is calculated.
                    findViewById<View>(R.id.item_edit_price_mask).setOnClickListener {
                        makeSnackbar(
                            findViewById<TextInputLayout>(R.id.item_edit_price_input),
                            getString(R.string.kit_price_calculated))
                    }
                    findViewById<TextInputLayout>(R.id.item_edit_price_input).editText?.isEnabled = false
                }
                ItemType.INVENTORY -> {
                    initializeWeightInput()
                    initializeWeightUnitSpinner()
                }
                ItemType.SHIPPING -> {
                    findViewById<TextInputLayout>(R.id.item_edit_weight_input).visibility = View.GONE
                    findViewById<TextView>(R.id.item_edit_weight_unit_label).visibility = View.GONE
                    findViewById<Spinner>(R.id.item_edit_weight_unit_spinner).visibility = View.GONE
                    initializeCostInput()
                }
                ItemType.SERVICE -> {
                    findViewById<TextInputLayout>(R.id.item_edit_weight_input).visibility = View.GONE
                    findViewById<TextView>(R.id.item_edit_weight_unit_label).visibility = View.GONE
                    findViewById<Spinner>(R.id.item_edit_weight_unit_spinner).visibility = View.GONE
                    initializeCostInput()
                }
                null -> { }
            }
            // Registering both inputs lets the activity's code scanner fill either UPC or SKU.
            codeScanner.registerScannerInput(this, findViewById<ScannerInputView>(R.id.item_edit_upc_input))
            codeScanner.registerScannerInput(this, findViewById<ScannerInputView>(R.id.item_edit_sku_input))
        }
        initializeTagInput()
        initializeNoteField()
        initializeDefaultVendor()

        // The callback checks _activity again because the fragment may have detached before the
        // tag request finishes; tag names become autocomplete suggestions.
        fetchTags {
            _activity?.run {
                val tagList = fragmentModel.tags
                if (tagList != null) {
                    val tags = tagList.map { it.name }
                    val tagAdapter =
                        ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, tags)
                    findViewById<NachoTextView>(R.id.item_edit_tag_view).setAdapter(tagAdapter)
                }
            }
        }

        setChangeListeners()
        // The name field gets focus first.
        requireView().findViewById<TextInputLayout>(R.id.item_edit_name_input).requestFocus()
    }

    private fun initializeImageButton() {
        _activity?.run {
            // The saved image is loaded only when the item has image links; otherwise the button
            // keeps its layout image.
            if (!model.item?.imageLinkList.isNullOrEmpty()) {
                val imageButton = findViewById<ImageButton>(R.id.item_edit_image_button)
                Util.setItemImage(imageButton, model.item?.imageLinkList)
            }

            findViewById<ImageButton>(R.id.item_edit_image_button).setOnClickListener {
                // The chooser is opened with the activity, so the picked image is delivered to the
                // activity rather than to this fragment. Without permission, a tap only requests
                // the permissions and does not open the chooser.
                if (PermissionUtil.hasScanPermission(applicationContext))
                    EasyImage.openChooserWithGallery(this, "Select image source", GET_IMAGE)
                else
                    ActivityCompat.requestPermissions(this, PermissionUtil.scanPermissions, GET_IMAGE)
            }
        }
    }

    private fun initializeNameField() {
        _activity?.run {
            val nameInput = findViewById<TextInputLayout>(R.id.item_edit_name_input).editText
            if (nameInput != null) {
                nameInput.setText(model.item?.name)
                // Every name edit is also copied into sellAs, so the two stay equal while the user
                // types.
                nameInput.addTextChangedListener(makeTextWatcher { itemName ->
                    model.item?.name = itemName
                    model.item?.sellAs = itemName
                })
            }
        }
    }

    private fun initializeDescriptionField() {
        _activity?.run {
            val descriptionInput = findViewById<TextInputLayout>(R.id.item_edit_description_input).editText
            if (descriptionInput != null) {
                descriptionInput.setText(model.item?.description)
                descriptionInput.addTextChangedListener(makeTextWatcher { desc -> model.item?.description = desc })
            }
        }
    }

    private fun initializeItemTypeField() {
        _activity?.run {
            val itemTypeInput = findViewById<TextView>(R.id.item_edit_type)
            // The type is shown read-only, and a null type leaves the label empty.
            itemTypeInput.text = model.itemType?.value
        }
    }

    private fun initializePriceInput() {
        _activity?.run {
            val priceInput = findViewById<TextInputLayout>(R.id.item_edit_price_input).editText
            if (priceInput != null) {
                priceInput.setText(model.item?.price.toString())
                // Each keystroke replaces the price with a new Money built from the raw field
                // text.
                priceInput.addTextChangedListener(makeTextWatcher { price ->
                    model.item?.price =
                        Money(price)
                })
            }
        }
    }

    private fun initializeCostInput() {
        _activity?.run {
            // The cost field is made visible only for shipping and service items. An item with no
            // cost starts with "0.00".
            findViewById<TextInputLayout>(R.id.item_edit_cost_input).visibility = View.VISIBLE
            val costInput = findViewById<TextInputLayout>(R.id.item_edit_cost_input).editText
            if (costInput != null) {
                costInput.setText(model.item?.cost?.toString() ?: "0.00")
                costInput.addTextChangedListener(makeTextWatcher { cost ->
                    model.item?.cost =
                        Money(cost)
                })
            }
        }
    }

    private fun initializeUPCInput() {
        _activity?.run {
            val upcInput = findViewById<ScannerInputView>(R.id.item_edit_upc_input).textInput.editText
            if (upcInput != null) {
                upcInput.setText(model.item?.upc)
                upcInput.addTextChangedListener(makeTextWatcher { upc -> model.item?.upc = upc })
            }
        }
    }

    private fun initializeSKUInput() {
        _activity?.run {
            val skuInput = findViewById<ScannerInputView>(R.id.item_edit_sku_input).textInput.editText
            if (skuInput != null) {
                skuInput.setText(model.item?.sku)
                skuInput.addTextChangedListener(makeTextWatcher { sku -> model.item?.sku = sku })
            }
        }
    }

    private fun initializeURLInput() {
        _activity?.run {
            val urlInput = findViewById<TextInputLayout>(R.id.item_edit_url_input).editText
            if (urlInput != null) {
                urlInput.setText(model.item?.url)
                urlInput.addTextChangedListener(makeTextWatcher { url -> model.item?.url = url })
            }
        }
    }

    private fun initializeWeightInput() {
        _activity?.run {
            val weightInput = findViewById<TextInputLayout>(R.id.item_edit_weight_input).editText
            if (weightInput != null) {
                // A missing weight shows an empty field. The watcher stores the parsed value, so
                // "2.5" becomes 2.5 and an emptied field becomes zero.
                weightInput.setText(model.item?.weight?.toString() ?: "")
                weightInput.addTextChangedListener(makeTextWatcher { weight ->
                    // Text on its way to a number, such as "." or "-", counts as zero for now.
                    model.item?.weight = weight.toBigDecimalOrNull() ?: BigDecimal.ZERO
                })
            }
        }
    }

    private fun initializeWeightUnitSpinner() {
        _activity?.run {
            // The starting unit, or POUNDS when none is set, is remembered so the spinner watcher
            // can tell a real change from the initial selection.
            fragmentModel.itemWeightUnit = model.item?.weightUnit ?: WeightUnit.POUNDS
            findViewById<Spinner>(R.id.item_edit_weight_unit_spinner).adapter =
                InterfaceUtil.makeDropDownAdapter(this, WeightUnit.getStringValues())
            findViewById<Spinner>(R.id.item_edit_weight_unit_spinner).setSelection(
                WeightUnit.getPosition(
                    model.item?.weightUnit
                )
            )
            // The weight unit has no text field, so its change marker is set here rather than in
            // setChangeListeners. The spinner also fires for its first selection; comparing
            // against the remembered unit keeps that selection from adding "*" to the title.
            findViewById<Spinner>(R.id.item_edit_weight_unit_spinner).onItemSelectedListener =
                makeSpinnerWatcher { weightUnit ->
                    val weightUnitEnum = WeightUnit.fromString(weightUnit)
                    model.item?.weightUnit = weightUnitEnum
                    if (weightUnitEnum != fragmentModel.itemWeightUnit) {
                        if (!model.isNewItem) {
                            title = "${model.item?.name}*"
                        }
                    }
                }
        }
    }

    private fun initializeUOMSpinner() {
        _activity?.run {
            // Only a new item can choose its UOM. An existing item shows its current default UOM
            // locked in place.
            if (model.isNewItem)
                fetchUOMs {
                    // if new item is a kit, set UOM to each and do not allow UOM to change
                    if (model.item?.isKit == true) {
                        // A kit gets a one-entry list with the "each" UOM. The touch listener
                        // returns true, so every touch is consumed and the spinner never opens;
                        // releasing the touch shows a toast. If no UOM has that name, defaultUom
                        // becomes null.
                        val eachUom = fragmentModel.uoms?.find { it.name == Constants.EACH_UOM_NAME }
                        findViewById<Spinner>(R.id.item_edit_uom_spinner).adapter =
                            InterfaceUtil.makeDropDownAdapter(
                                this,
                                listOf(eachUom?.name)
                            )
                        findViewById<Spinner>(R.id.item_edit_uom_spinner)
                            .setOnTouchListener { _, event ->
                                when (event.action) {
                                    MotionEvent.ACTION_UP -> {
                                        ToastUtil.showShort(
                                            this,
                                            getString(R.string.kit_uom_needs_each)
                                        )
                                    }
                                }
                                true
                            }
                        model.item?.defaultUom = eachUom
                    } else {
                        val uoms = fragmentModel.uoms
                        if (uoms != null) {
                            // Null names become "" so positions stay aligned with
                            // fragmentModel.uoms, and indexOf maps the chosen name back to its
                            // UOM. If names repeat, the first match wins. Because fetchUOMs puts
                            // default-flagged UOMs first, the first selection sets the default
                            // UOM.
                            val uomNames = uoms.map { uom -> uom.name ?: "" }
                            findViewById<Spinner>(R.id.item_edit_uom_spinner).adapter =
                                InterfaceUtil.makeDropDownAdapter(
                                    this,
                                    uomNames
                                )
                            findViewById<Spinner>(R.id.item_edit_uom_spinner).onItemSelectedListener =
                                makeSpinnerWatcher { uom ->
                                    val pos = uomNames.indexOf(uom)
                                    model.item?.defaultUom = fragmentModel.uoms?.get(pos)
                                }
                        }
                    }
                }
            else {
                // The adapter holds only the item's current default UOM name. Touches are consumed
                // the same way as for kits, with a different message.
                findViewById<Spinner>(R.id.item_edit_uom_spinner).adapter =
                    InterfaceUtil.makeDropDownAdapter(
                        this,
                        model.item?.defaultUom?.name?.let { arrayListOf(it) }
                    )
                findViewById<Spinner>(R.id.item_edit_uom_spinner)
                    .setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_UP -> {
                                ToastUtil.showShort(
                                    this,
                                    getString(R.string.uom_cant_change)
                                )
                            }
                        }
                        true
                    }
            }
        }
    }

    private fun initializeTagInput() {
        _activity?.run {
            // allow user to add tags on enter or ','
            findViewById<NachoTextView>(R.id.item_edit_tag_view).addChipTerminator('\n', ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL)
            findViewById<NachoTextView>(R.id.item_edit_tag_view).addChipTerminator(',', ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL)

            // The item's tag names are copied into fragmentModel.itemTags only when the item has a
            // tag list; otherwise itemTags keeps its current value.
            model.item?.tagList?.map { it.name }?.toMutableList()?.let {
                fragmentModel.itemTags = it
            }

            findViewById<NachoTextView>(R.id.item_edit_tag_view).setText(fragmentModel.itemTags)
            findViewById<NachoTextView>(R.id.item_edit_tag_view).addTextChangedListener(
                makeTextWatcher { _ ->
                    val itemTagsCount =
                        findViewById<NachoTextView>(R.id.item_edit_tag_view).chipValues.size
                    // The tag list is rebuilt from the chips only when there is no list yet or the
                    // chip count differs from it. For example, adding a fourth chip to three tags
                    // gives 4 ≠ 3, so tagList becomes four new Tags. A change that leaves the
                    // count the same does not rewrite the list.
                    if (!(model.item?.tagList != null && itemTagsCount == model.item?.tagList?.size)) {
                        model.item?.tagList =
                            findViewById<NachoTextView>(R.id.item_edit_tag_view).chipValues.map {
                                Tag(
                                    it
                                )
                            }.toHashSet()
                    }
                })
        }
    }

    private fun initializeNoteField() {
        _activity?.run {
            val noteInput = findViewById<TextInputLayout>(R.id.item_edit_notes_input).editText
            if (noteInput != null) {
                noteInput.setText(model.item?.notes)
                noteInput.addTextChangedListener(makeTextWatcher { notes -> model.item?.notes = notes })
            }
        }
    }

    private fun initializeDefaultVendor() {
        _activity?.run {
            val vendorInput = findViewById<TextView>(R.id.item_edit_vendor)
            // The label shows the generic "none" text when the item has no vendor.
            vendorInput.text =
                model.item?.vendor?.displayName ?: getString(R.string.generic_none)
            // The watcher writes the label text into the current vendor's displayName; with no
            // vendor it does nothing.
            vendorInput.addTextChangedListener(makeTextWatcher { displayName ->
                model.item?.vendor?.displayName = displayName
            })

            val vendorTextLayout =
                findViewById<RelativeLayout>(R.id.item_edit_vendor_line)

            if (vendorTextLayout != null) {
                // The picker is started from the fragment, so its result comes back to this
                // fragment's onActivityResult.
                vendorTextLayout.setOnClickListener {
                    // With no vendor, go straight to the picker. Otherwise offer to change or
                    // clear it. Request code SELECT_VENDOR must match the branch in onActivityResult.
                    // It is started from the fragment, so the result comes back here.
                    if (model.item?.vendor == null) {
                        this@ItemEditGeneralFragment.startActivityForResult(
                            Intent(
                                this@ItemEditGeneralFragment.context,
                                VendorActivity::class.java
                            ), IntentCode.SELECT_VENDOR
                        )
                    } else {
                        // The positive button reopens the picker. The negative button clears
                        // vendorId and vendor before resetting the label, so the display-name
                        // watcher finds no vendor to write to, while the pending-change watcher
                        // still marks the title.
                        val builder = AlertDialog.Builder(this@ItemEditGeneralFragment.activity)
                        builder.setTitle(R.string.clear_vendor_dialog)
                        builder.setPositiveButton(R.string.edit_vendor_dialog_button) { _, _ ->
                            // open vendor selection
                            this@ItemEditGeneralFragment.startActivityForResult(
                                Intent(builder.context, VendorActivity::class.java),
                                IntentCode.SELECT_VENDOR
                            )
                        }
                        builder.setNegativeButton(R.string.clear_vendor_dialog_button) { _, _ ->
                            model.item?.vendorId = null
                            model.item?.vendor = null
                            findViewById<TextView>(R.id.item_edit_vendor).text =
                                getString(R.string.generic_none)
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                    }
                }
            }

            // The vendor label is forced enabled with normal type and black text, and its chevron
            // icon is swapped to the black version.
            setEnabled(findViewById(R.id.item_edit_vendor))
            blackOutIcon(R.id.item_edit_vendor_icon)
        }
    }

    private fun blackOutIcon(viewResourceID: Int) {
        // The lookup goes through the fragment's activity and does nothing if the activity or the
        // icon is missing.
        activity?.findViewById<AppCompatImageView>(viewResourceID)?.setImageResource(R.drawable.ic_chevron_right_black_24dp)
    }

    private fun setEnabled(view: TextView?) {
        if (view != null) {
            view.isEnabled = true
            view.setTypeface(null, Typeface.NORMAL)
            view.context?.let {
                view.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
            }
        }
    }

    /**
     * These watchers are added alongside the ones that write into the item. Cost, tags and the
     * weight unit are not covered here, and the weight field gets one even when it is hidden.
     */
    private fun setChangeListeners() {
        requireView().findViewById<TextInputLayout>(R.id.item_edit_name_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextInputLayout>(R.id.item_edit_description_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextInputLayout>(R.id.item_edit_price_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<ScannerInputView>(R.id.item_edit_upc_input).textInput.editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<ScannerInputView>(R.id.item_edit_sku_input).textInput.editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextInputLayout>(R.id.item_edit_url_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextInputLayout>(R.id.item_edit_weight_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextInputLayout>(R.id.item_edit_notes_input).editText?.addTextChangedListener(
            getPendingChangeListener()
        )
        requireView().findViewById<TextView>(R.id.item_edit_vendor).addTextChangedListener(
            getPendingChangeListener()
        )
    }

    /**
     * Returns null while detached. For an existing item, each change sets the title to the current
     * name plus "*", for example "Widget*". A new item gets a watcher that does nothing.
     */
    private fun getPendingChangeListener(): TextWatcher? {
        return _activity?.run {
            if (!model.isNewItem) makeTextWatcher { _ -> title = model.item?.name + "*" }
            else makeTextWatcher { _ -> }
        }
    }

    private fun fetchUOMs(callback: () -> Unit) {
        _activity?.run {
            // The fetched list is copied into a mutable list so it can be sorted in place. The
            // callback runs even when the list is null.
            execute(api.getUOMs(), { uomsBody ->
                fragmentModel.uoms = uomsBody.list?.toMutableList()
                val uoms = fragmentModel.uoms
                if (uoms != null && uoms.size > 1)
                    // Sorting on the negated flag puts false first, so default-flagged UOMs lead.
                    // sortBy is stable, so [a, b(default), c] becomes [b, a, c].
                    uoms.sortBy { uom ->
                        !(uom.defaultFlag ?: false) }
                callback()
            })
        }
    }

    private fun fetchTags(callback: () -> Unit) {
        _activity?.run {
            // Tags are stored unchanged; the callback builds the autocomplete adapter from their
            // names.
            execute(api.getTags(), { tagsBody ->
                fragmentModel.tags = tagsBody.list?.toMutableList()
                callback()
            })
        }
    }
}
