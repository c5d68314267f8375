/*
 * Offers one radio button for each ItemType value, labelled with that value's string, with
 * INVENTORY checked at the start. On OK, the checked button's text is turned back into an ItemType
 * through ItemType.from, falling back to INVENTORY. The result goes to the handler registered with
 * addOnItemTypeSelectedHandler, so that handler has to be set before OK is pressed. Cancel makes
 * no call.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.app.Dialog
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.constants.ItemType

class ItemTypeSelectDialog: AppCompatDialogFragment() {
    /**
     * Held as a field so the OK click listener can read the group after the dialog is built.
     */
    private var options: RadioGroup? = null
    private var onItemTypeSelectedHandler: ((ItemType) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val title = activity.layoutInflater.inflate(R.layout.dialog_select_item_type_title, null)
        title.findViewById<TextView>(R.id.dialog_title).text = "Create Item"

        val view = activity.layoutInflater.inflate(R.layout.dialog_select_item_type, null)

        options = view.findViewById(R.id.dialog_select_item_type_options)

        ItemType.values().forEach { itemType ->
            val option = RadioButton(context)
            option.text = itemType.value
            options?.addView(option)
        }
        // Buttons are added in values() order, so INVENTORY's index in values() is also its child
        // index in the group.
        val defaultIndex = ItemType.values().indexOf(ItemType.INVENTORY)
        (options?.getChildAt(defaultIndex) as RadioButton).isChecked = true

        val dialog = AlertDialog.Builder(activity)
        dialog.setCustomTitle(title)
            .setCancelable(false)
            .setView(view)
            .setNegativeButton("Cancel") { _, _ -> }
            .setPositiveButton("OK") { _, _ -> run {
                for (i in 0..(options?.childCount ?: 0)) {
                    val option = (options?.getChildAt(i) as RadioButton?)
                    if(option != null && option.isChecked && onItemTypeSelectedHandler != null) {
                        // A label round-trips through ItemType.from, so the button showing
                        // INVENTORY's value maps back to INVENTORY.
                        onItemTypeSelectedHandler?.invoke(ItemType.from(option.text.toString()) ?: ItemType.INVENTORY)
                    }
                }
            }
            }
        return dialog.create()
    }

    /**
     * Only one handler is kept, and a later call replaces the earlier one.
     */
    fun addOnItemTypeSelectedHandler(handler: (ItemType) -> Unit) {
        onItemTypeSelectedHandler = handler
    }
}
