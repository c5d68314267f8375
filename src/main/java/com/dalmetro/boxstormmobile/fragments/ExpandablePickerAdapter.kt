/*
 * Keeps two lists: entries, the whole input sorted once by setList, and rows, what the
 * RecyclerView shows. showRows rebuilds rows from entries, expandedIds and filterText whenever any
 * of them changes. The Filter only normalises the typed text; publishResults stores it and
 * rebuilds, so the matching itself runs on the main thread. Expansion is keyed by entry id rather
 * than by position, so open branches stay open across setList calls and while a filter is set.
 */
package com.dalmetro.boxstormmobile.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.data_types.PickerData
import com.dalmetro.boxstormmobile.util.AlphanumComparator
import java.util.Locale

/**
 * Shows the picker's entries as a tree: an entry whose parent is not in the list is a root, and a parent's
 * children show once its icon is tapped. While a filter text is set, the entries whose full name contains it are
 * listed flat instead. Tapping a row picks its entry.
 */
class ExpandablePickerAdapter(private val listener: RecyclerAdapterListener) :
    RecyclerView.Adapter<ExpandablePickerAdapter.PickerViewHolder>(), Filterable {

    interface RecyclerAdapterListener {
        fun onClick(item: PickerData)
    }

    private var entries: List<PickerData> = emptyList()
    private var rows: List<PickerData> = emptyList()
    /**
     * Ids of entries whose children are listed under them in tree mode; a tap on a row's icon adds
     * or removes its id.
     */
    private val expandedIds = HashSet<Int?>()
    /**
     * Always trimmed and lowercased by the filter before it is stored here; empty means tree mode.
     */
    private var filterText = ""

    fun setList(list: List<PickerData>) {
        // Sorted once here, and childrenOf and the flat filter keep this order, so siblings and
        // matches both come out in AlphanumComparator order.
        entries = list.sortedWith(AlphanumComparator())
        showRows()
    }

    /**
     * Scans every entry on each call; it runs for each open entry while rows are built and again
     * for every bound row.
     */
    private fun childrenOf(entry: PickerData) = entries.filter { it.pickerDataParentId == entry.pickerDataId }

    private fun showRows() {
        rows = if (filterText.isEmpty()) {
            // A root is an entry whose parent id matches no entry's id. For example, with A(id 1,
            // no parent), B(id 2, parent 1) and C(id 3, parent 9), A and C are roots, and B shows
            // only while 1 is in expandedIds.
            val ids = entries.map { it.pickerDataId }.toSet()
            val tree = ArrayList<PickerData>()
            fun addWithOpenChildren(entry: PickerData) {
                tree.add(entry)
                // Depth first, so an open entry's whole visible subtree comes right after it,
                // before its next sibling.
                if (entry.pickerDataId in expandedIds) childrenOf(entry).forEach(::addWithOpenChildren)
            }
            entries.filter { it.pickerDataParentId !in ids }.forEach(::addWithOpenChildren)
            tree
        } else {
            // An entry with no fullName never matches.
            entries.filter { it.fullName?.lowercase(Locale.getDefault())?.contains(filterText) == true }
        }
        // The whole list may change at once, so no finer notification is attempted.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PickerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_picker, parent, false))

    override fun onBindViewHolder(holder: PickerViewHolder, position: Int) {
        val entry = rows[position]
        val context = holder.itemView.context
        val flat = filterText.isNotEmpty()
        val open = entry.pickerDataId in expandedIds
        // Start padding in pixels grows by INDENT per level, e.g. level 2 gives 96; flat rows are
        // not indented.
        holder.itemView.setPaddingRelative(if (flat) 0 else entry.pickerDataIndentLevel * INDENT, 0, 0, 0)
        // INVISIBLE rather than GONE keeps the icon's space, so texts line up whether or not a row
        // has children.
        holder.icon.visibility = if (!flat && childrenOf(entry).isNotEmpty()) View.VISIBLE else View.INVISIBLE
        (if (open) entry.pickerDataExpandImage else entry.pickerDataImage)?.let { holder.icon.setImageResource(it) }
        holder.icon.setOnClickListener {
            // remove returns false when the id was absent, and then the id is added, so each tap
            // flips the entry between open and closed.
            if (!expandedIds.remove(entry.pickerDataId)) expandedIds.add(entry.pickerDataId)
            showRows()
        }
        holder.text.text = if (flat) entry.fullName else entry.pickerDataText
        entry.pickerDataHighlightColor?.let { holder.text.setTextColor(ContextCompat.getColor(context, it)) }
        holder.subText.text = entry.pickerDataSubText
        // GONE so a row without sub text takes no space for it.
        holder.subText.visibility = if (entry.pickerDataSubText == null) View.GONE else View.VISIBLE
        entry.pickerDataSubTextHighlightColor?.let { holder.subText.setTextColor(ContextCompat.getColor(context, it)) }
        holder.itemView.setOnClickListener { listener.onClick(entry) }
    }

    override fun getFilter() = object : Filter() {
        // Runs off the main thread; a null constraint becomes "", which switches back to tree
        // mode.
        override fun performFiltering(constraint: CharSequence?) =
            FilterResults().apply { values = constraint?.toString()?.trim()?.lowercase(Locale.getDefault()) ?: "" }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // performFiltering always puts a String in values, so this cast holds.
            filterText = results.values as String
            showRows()
        }
    }

    class PickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.list_picker_icon)
        val text: TextView = view.findViewById(R.id.list_picker_text)
        val subText: TextView = view.findViewById(R.id.list_picker_sub_text)
    }

    private companion object {
        const val INDENT = 48
    }
}
