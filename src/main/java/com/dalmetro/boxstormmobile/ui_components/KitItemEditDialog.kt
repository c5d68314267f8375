/*
 * Shows a dialog for editing one kit item's discount, quantity and unit of measure, and reports
 * the edited item back through onFinish. kitItem must be assigned before the dialog is created,
 * because onCreateDialog reads it once to fill every field. Each field's listener writes changes
 * straight into that same kitItem object while the user types or selects. The confirm button then
 * passes that object on. Cancel discards nothing that was already written.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout

import java.math.BigDecimal
import java.math.RoundingMode

class KitItemEditDialog: AppCompatDialogFragment() {
    var kitItem: KitItem? = null
    /**
     * Runs only from the confirm button, receiving the same kitItem instance the listeners have
     * been changing.
     */
    var onFinish: ((KitItem?) -> Unit)? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val inflater = context.layoutInflater
        val view = inflater.inflate(R.layout.dialog_kit_item_edit, null)

        // The discount is stored as a fraction and shown as a whole percentage
        val discountInput = view.findViewById<TextInputLayout>(R.id.dialog_kit_item_edit_discount)
        discountInput.editText?.apply {
            // For example, a stored discount of 0.125 becomes 12.500 and then rounds HALF_UP to
            // 13, so the field shows "13".
            setText(kitItem?.discount?.multiply(BigDecimal(100))?.setScale(0, RoundingMode.HALF_UP).toString())
        }
        discountInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s.toString()
                // Clearing the field counts as no discount rather than leaving the last value in
                // place.
                if (text.isBlank()) kitItem?.discount = BigDecimal.ZERO
                else {
                    // Typing "15" stores 0.15. Dividing by 100 always gives an exact decimal, so
                    // no scale or rounding mode is needed here.
                    kitItem?.discount = BigDecimal(text).divide(BigDecimal(100))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        val quantityInput = view.findViewById<TextInputLayout>(R.id.dialog_kit_item_edit_quantity)
        quantityInput.editText?.apply {
            setText(kitItem?.quantity.toString())
        }
        quantityInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s.toString()
                kitItem?.quantity = Quantity(text)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })


        val uomSpinner = view.findViewById<Spinner>(R.id.dialog_kit_item_edit_uom_spinner)
        // The adapter lists possibleUOMNames, while the selection listener indexes possibleUOMs,
        // so both collections must keep the same order for a position to map to the right unit.
        val uomArrayAdapter = InterfaceUtil.makeDropDownAdapter(context, kitItem?.item?.possibleUOMNames?.toList())
        uomSpinner.adapter = uomArrayAdapter
        var selectedIndex = 0
        kitItem?.item?.possibleUOMNames?.let {
            // Preselects the item's current unit by matching its name against the listed names.
            selectedIndex = it.indexOf(kitItem?.uom?.name)
        }
        uomSpinner.setSelection(selectedIndex)
        uomSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                kitItem?.uom = kitItem?.item?.possibleUOMs?.get(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val subtractButton = view.findViewById<ImageButton>(R.id.dialog_kit_item_edit_subtract)
        // Setting the text fires the quantity watcher, and that watcher is what stores the new
        // value in kitItem. This handler never writes the quantity itself.
        subtractButton.setOnClickListener {
            quantityInput.editText?.apply {
                setText(kitItem?.quantity?.subtract(Quantity.ONE).toString())
            }
        }
        val addButton = view.findViewById<ImageButton>(R.id.dialog_kit_item_edit_add)
        addButton.setOnClickListener {
            quantityInput.editText?.apply {
                setText(kitItem?.quantity?.add(Quantity.ONE).toString())
            }
        }

        var title = "Kit Item"
        // With an item named "Bolt" the title reads "Kit Item - Bolt"; without a name it stays
        // "Kit Item".
        kitItem?.item?.name?.let {
            title += " - $it"
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
            .setView(view)
            .setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
            .setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
                onFinish?.invoke(kitItem)
            }

        val dialog = builder.create()
        // Tapping outside cannot close the dialog, so it ends only through one of its two buttons.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
