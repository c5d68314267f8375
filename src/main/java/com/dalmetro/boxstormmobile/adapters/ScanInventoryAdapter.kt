/*
 * Lists scanned inventory entries with name, description, quantity, tracking text and image, plus
 * a delete button and a tap-to-edit dialog. getView fills a new or recycled row from the ScanEntry
 * at its position. The edit dialog writes cost, quantity and unit of measure straight back into
 * that ScanEntry and its item, then asks the adapter to redraw every row. Deleting removes the
 * entry from the list the adapter was built with.
 */
package com.dalmetro.boxstormmobile.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.ScanEntry
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.util.Util
import com.melravex.interfaceutil.InterfaceUtil

class ScanInventoryAdapter(context: Context, scanEntries: MutableList<ScanEntry>) : ArrayAdapter<ScanEntry>(context, 0, scanEntries) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var associatedView = convertView

        val scanEntry = getItem(position)
        val inventoryItem = scanEntry?.item

        if (associatedView == null) {
            associatedView = LayoutInflater.from(context).inflate(R.layout.list_scan_inventory, parent, false)
        }

        // When convertView is reused, it still holds the previous entry's values, so every field
        // below is set on each call.
        val name = associatedView!!.findViewById<TextView>(R.id.list_item_name)
        val qtyView = associatedView.findViewById<TextView>(R.id.quantity)
        val description =
                associatedView.findViewById<TextView>(R.id.list_item_description)
        val tracking = associatedView.findViewById<TextView>(R.id.lblTracking)
        val imageView = associatedView.findViewById<ImageView>(R.id.list_item_image)
        val deleteButton = associatedView.findViewById<ImageView>(R.id.deleteRowButton)
        var hideTracking = false

        name.text = inventoryItem?.name
        description.text = inventoryItem?.description
        // Any lets the row show either the entry's quantity or, when the entry or its quantity is
        // null, the Float 1f, which prints as "1.0".
        val qty: Any = scanEntry?.qty ?: 1f
        qtyView.text = qty.toString()
        Util.setItemImage(imageView, inventoryItem?.imageLinkList, 200)

        //  Hide tracking if there is no tracking
        if (scanEntry?.trackingValues != null) {
            if (scanEntry.trackingValues.isEmpty() == true) {
                hideTracking = true
            }
        }

        // Tracking is hidden only when the list exists and is empty; a null list still shows the
        // row with getTrackingAsString().
        if (hideTracking) {
            tracking.visibility = View.GONE
        } else {
            // A reused row may have hidden it for an entry without tracking.
            tracking.visibility = View.VISIBLE
            tracking.text = scanEntry?.getTrackingAsString()
        }

        //  Remove this ScanEntry if the delete button was clicked
        deleteButton.setOnClickListener {
            // ArrayAdapter.remove takes the entry out of the backing list and, with the default
            // notify-on-change, redraws the list.
            remove(getItem(position))
        }

        //  Show an edit dialog if the item row was clicked
        if(scanEntry != null) {
            associatedView.setOnClickListener {
                showEditDialog(scanEntry,parent.context)
            }
        }

        return associatedView
    }

    private fun showEditDialog(scanEntry: ScanEntry, context: Context){
        val builder = AlertDialog.Builder(context)
        // Inflated with no parent because the dialog supplies its own container once setView is
        // called.
        val dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_inventory_item,null)

        //  Grab any needed references
        val tvItemShowName = dialogView.findViewById<TextView>(R.id.item_show_name)
        val etCost = dialogView.findViewById<EditText>(R.id.inventory_item_unit_cost)
        val etQty = dialogView.findViewById<EditText>(R.id.quantity)
        val spinUom = dialogView.findViewById<Spinner>(R.id.dialog_inventory_item_uom)
        val ivImage = dialogView.findViewById<ImageView>(R.id.item_show_image)
        val btnAdd = dialogView.findViewById<ImageButton>(R.id.fab_inventory_add)
        val btnRemove = dialogView.findViewById<ImageButton>(R.id.fab_inventory_remove)

        //  Set the displays
        tvItemShowName.text = scanEntry.itemName
        etCost.setText(scanEntry.item.cost.toString())
        etQty.setText((scanEntry.qty ?: 1f).toString())

        //  Match the configured UOM with the available UOMs
        var uomPos = 0
        val uoms = scanEntry.uoms

        //  Search for the current UOM
        if (scanEntry.uom?.name != null) {
            // This is the position of the entry's UOM name in the same uoms list the spinner
            // shows, so setSelection below picks it. Without a name, the spinner starts at the
            // first item.
            uomPos = scanEntry.uoms.indexOf(scanEntry.uom?.name)
        }

        //  Make a drop-down adapter for the spinner
        spinUom.adapter = InterfaceUtil.makeDropDownAdapter(context, uoms)

        //  Make the spinner default to the current selection
        spinUom.setSelection(uomPos)

        //  Set the ScanEntry image
        Util.setItemImage(ivImage, scanEntry.item.imageLinkList, 400)

        //  Wire the quantity adds and remove click handlers
        btnAdd.setOnClickListener {
            // Parses the field, adds one and trims the scale: "2.50" becomes "3.5", and
            // toPlainString keeps "9" plus one as "10" rather than "1E+1".
            etQty.setText(Quantity(etQty.text.toString()).add(Quantity.ONE).value.stripTrailingZeros().toPlainString())
        }

        //  Make sure they can't remove below zero
        btnRemove.setOnClickListener{
            val tempQty = Quantity(etQty.text.toString()).subtract(Quantity.ONE)

            // Only a result above zero is written: from "3" the field shows "2", from "1.5" it
            // shows "0.5", but from "1" it stays "1".
            if(tempQty.gt(Quantity.ZERO)){
                etQty.setText(tempQty.value.stripTrailingZeros().toPlainString())
            }
        }
        builder.setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                run {
                    //  Update the ScanEntry with the changes
                    val newCost = Money(etCost.text.toString())
                    // Values are parsed from the fields only when Save is pressed, so Cancel
                    // leaves the entry untouched.
                    val newQty = Quantity(etQty.text.toString())

                    scanEntry.item.cost = newCost
                    scanEntry.qty = newQty
                    // The spinner's chosen name is looked up on the item, and if no UOM matches,
                    // the item's default UOM is used.
                    scanEntry.uom = scanEntry.item.getUOMbyName(spinUom.selectedItem as String) ?: scanEntry.item.defaultUom

                    //  Refresh the display
                    this.notifyDataSetChanged()
                }
            }
            .setNegativeButton("Cancel", null)

        val dialog = builder.create()
        dialog.show()
    }
}
