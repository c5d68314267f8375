/*
 * Lists groups of tracking logs, one row per group. Each row shows the tracking values, the first
 * log's quantity and a field for a typed quantity. Each edit is turned into the difference from
 * the row's previous value and passed to recalculateQuantityRemaining, so the caller can keep a
 * running total without reading every row again. The typed numbers live in values and oldValues,
 * indexed by position. getView swaps in a new watcher each time a view is recycled.
 */
package com.dalmetro.boxstormmobile.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingLog
import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.dalmetro.boxstormmobile.util.Util

class FulfillTrackedItemAdapter(
    context: Context,
    scanEntries: ArrayList<ArrayList<TrackingLog>>,
    val recalculateQuantityRemaining: (Float) -> Unit
) : ArrayAdapter<ArrayList<TrackingLog>>(context, 0, scanEntries) {

    /**
     * values[i] is row i's typed quantity, 0 when blank. oldValues[i] is the value before the edit
     * in progress. Both cover only the initial scanEntries count.
     */
    val values = ArrayList<Float>()
    private val oldValues = ArrayList<Float>()

    /**
     * Every initial row starts at 0, so reading values or oldValues by position for those rows
     * finds a stored number.
     */
    init {
        for(x in 0 until scanEntries.size) {
            values.add(0f)
            oldValues.add(0f)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val logList: ArrayList<TrackingLog>? = getItem(position)
        val view: View = convertView ?: LayoutInflater
            .from(context)
            .inflate(R.layout.list_tracked_inventory, parent, false)

        val trackedLogInfo: TextView? = view.findViewById(R.id.list_tracked_inventory_info)
        val trackedLogQuantity: TextView? = view.findViewById(R.id.list_tracked_inventory_on_hand)
        val quantityEditText: EditText? = view.findViewById(R.id.list_tracked_inventory_qty)

        trackedLogInfo?.text = buildInfoString(logList)
        // Only the first log's qty is shown, standing for the whole group.
        trackedLogQuantity?.text = logList?.first()?.qty.toString()

        // A recycled view still carries the watcher of the row it showed before, kept in its tag:
        // that one comes off, and the view shows this row's value before this row's watcher goes on
        (quantityEditText?.tag as? TextWatcher)?.let { quantityEditText.removeTextChangedListener(it) }
        // A zero value shows an empty field rather than a number. Other values go through
        // Util.toShortQuantityString with 4 as its second argument.
        quantityEditText?.setText(if (values[position] == 0f) "" else Util.toShortQuantityString(values[position], 4))

        val textWatcher: TextWatcher = makeTextWatcher(position)
        quantityEditText?.tag = textWatcher
        quantityEditText?.addTextChangedListener(textWatcher)

        return view
    }

    /**
     * Builds one line per log as name, tab, value. When a group has several logs, they are first
     * sorted by tracking type name, and the sort reorders the group's list in place. Date values
     * are parsed from ISO text and shown with Util's date formatter.
     */
    private fun buildInfoString(row: ArrayList<TrackingLog>?): String {
        var string = ""
        if(row != null) {
            if(row.size > 1)
                row.sortBy { log -> log.trackingType?.name }
            for(log in row) {
                string += "${log.trackingType?.name}:\t"
                string += if(log.trackingType?.trackingDataType == TrackingDataTypeConst.DATE)
                    Util.getBSDateFormatter().format(log.trackingValue?.let { Util.parseISODateStringMilli(it) })
                else
                    log.trackingValue
                // No newline follows the last log, so two logs give exactly two lines.
                if(row.last() != log)
                    string += "\n"
            }
        }
        return string
    }

    /**
     * beforeTextChanged stores the old value and afterTextChanged the new one, so their difference
     * is what one edit changed: going from 2 to 2.5 passes 0.5, and clearing 2.5 passes -2.5.
     */
    private fun makeTextWatcher(position: Int): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                val value: String = s.toString()
                // A lone "." cannot be parsed, so it is skipped and the last stored value stays as
                // the base. Typing "." and then "5" goes from an old value of 0 to a new value of
                // 0.5 and passes 0.5.
                if(value == ".")
                    return
                oldValues[position] = if(value.isNotBlank())
                    value.toFloat()
                else
                    0f
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val value: String = s.toString()
                // Skipping "." here leaves values unchanged, so no difference is reported until a
                // digit follows.
                if(value == ".")
                    return
                val newValue: Float = if(value.isNotBlank())
                    value.toFloat()
                else
                    0f
                // values is updated before the callback, so a caller that reads values sees this
                // row's new number.
                values[position] = newValue
                val difference: Float = newValue - oldValues[position]
                recalculateQuantityRemaining(difference)
            }
        }
    }
}
