/*
 * Shows a dialog for choosing a parent location and, under it, a default location for an item. The
 * caller sets locationMap, itemLocation and onFinish before the dialog is created, since
 * onCreateDialog reads them only once. Both spinners list locations sorted by display name, so a
 * spinner position indexes the matching sorted list. Choosing a parent rebuilds the default
 * spinner from that parent's children, and both listeners write their choices straight into
 * itemLocation. Confirm hands itemLocation to onFinish, while cancel leaves in place any changes
 * already made.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.melravex.interfaceutil.InterfaceUtil

class ItemLocationEditDialog : AppCompatDialogFragment() {
    /**
     * The object being edited; the spinner listeners change it in place rather than a copy.
     */
    var itemLocation: ItemLocation? = null
    var onFinish: ((ItemLocation?) -> Unit)? = null
    /**
     * Keys are parent locations, and each maps to the locations that may serve as its default.
     */
    var locationMap: HashMap<Location, ArrayList<Location>>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_item_location_edit, null)

        // The labels are built from this same sorted list, so label index i names locations[i].
        var locations = locationMap?.keys?.sortedBy { it.displayName }
        var locationsLabels = locations?.map { it.displayName }
        // Before any parent is picked, the default spinner shows the children of the first sorted
        // parent, which matches the parent spinner's starting position 0.
        var defaultLocations = locations?.first()?.let { locationMap?.get(it)?.sortedBy { it.displayName } }
        var defaultLocationsLabels = defaultLocations?.map { it.displayName }

        val parentLocationField = view.findViewById<Spinner>(R.id.dialog_item_location_edit_parent)
        val defaultLocationField = view.findViewById<Spinner>(R.id.dialog_item_location_default)

        parentLocationField.adapter = InterfaceUtil.makeDropDownAdapter(context, locationsLabels)
        defaultLocationField.adapter = InterfaceUtil.makeDropDownAdapter(context, defaultLocationsLabels)
        parentLocationField.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                locations?.get(pos)?.let {
                    itemLocation?.parentLocation = it
                    // defaultLocations is reassigned so the default listener reads its positions
                    // against the current parent's children.
                    defaultLocations = locationMap?.get(it)?.sortedBy { it.displayName }
                    defaultLocationsLabels = defaultLocations?.map { it.displayName }
                    defaultLocationField.adapter = InterfaceUtil.makeDropDownAdapter(context, defaultLocationsLabels)
                    // A default that is not under the new parent gives way to the first one there.
                    defaultLocationField.setSelection(defaultLocationsLabels?.indexOf(itemLocation!!.defaultLocation.displayName)?.takeIf { it >= 0 } ?: 0)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        defaultLocationField.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                // pos indexes the latest defaultLocations, which changes whenever the parent
                // changes.
                defaultLocations?.get(pos)?.let {
                    itemLocation?.defaultLocation = it
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        // An existing parent is found by display name, so labels [A, B, C] with parent B select
        // position 1; without a locationMap, position 0 is used.
        if(itemLocation == null) {
            itemLocation = ItemLocation()
        } else {
            val pos = locationsLabels?.indexOf(itemLocation!!.parentLocation.displayName) ?: 0
            parentLocationField.setSelection(pos)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Select Locations")
            .setView(view)
            .setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }
            .setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
                onFinish?.invoke(itemLocation)
            }
            .create()
        // Outside taps do not dismiss, so the dialog closes only through its buttons.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
