/*
 * Shows a searchable list of Location objects passed in through the launching intent, and returns
 * the tapped one to the caller. The incoming array is sorted once by displayName into realList,
 * which stays fixed as the source for every filter pass. displayList is the copy handed to the
 * adapter, and each search-text change clears and refills it. bindVariablesToUI has to run before
 * setupUI, because setupUI reads the lateinit listView. A missing or wrongly typed extra gives an
 * empty array, so the screen opens with an empty list instead of failing.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import java.util.Locale

class LocationActivity : AppCompatActivity() {

    private lateinit var locations: Array<Location>
    private lateinit var listView: ListView

    /* Lifecycle Methods */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        title = "Locations"

        // Only accept the extra when every element is a Location
        val extra = intent.getSerializableExtra("ROOT_LOCATIONS_LIST")
        @Suppress("UNCHECKED_CAST")
        locations = ((extra as? Array<*>)?.takeIf { array -> array.all { it is Location } } as Array<Location>?)
            ?: arrayOf()

        /* Initialize */
        bindVariablesToUI()
        setupUI()
    }

    private fun bindVariablesToUI() {
        listView = findViewById(R.id.location_location_list)
    }

    private fun setupUI() {
        // Kotlin's sortedBy ranks a null displayName ahead of any non-null name, so unnamed
        // locations sit at the top.
        val realList: ArrayList<Location> = ArrayList(locations.sortedBy { it.displayName })

        val displayList = ArrayList<Location>(realList)

        val adapter = SimpleListAdapter(this, displayList, object : UIBinder<Location> {
            override fun bind(layout: LinearLayout, obj: Location) {
                // Setup each field
                val textView = TextView(this@LocationActivity)
                textView.text = obj.displayName
                // getDimension returns pixels, and textSize reads its value as sp, so dividing by
                // density turns the value back into dp. For example, 24px at density 2.0 gives 12.
                textView.textSize = resources.getDimension(R.dimen.txt_lbl) / resources.displayMetrics.density
                // The tag is the only way update finds this TextView among the row's children.
                textView.tag = "name"

                layout.addView(textView)
            }

            override fun update(layout: LinearLayout, obj: Location) {
                val childCount = layout.childCount
                var index = 0

                // Update current view
                while (index < childCount) {
                    val child = layout.getChildAt(index++)

                    // Children without the "name" tag are skipped and keep their contents.
                    if (child.tag == "name") {
                        val textView = child as TextView
                        textView.text = obj.displayName
                    }
                }
            }
        })

        listView.adapter = adapter

        /* Return the selected location */
        listView.setOnItemClickListener { adapterView, _, i, _ ->
            val resultIntent = Intent()
            // getItemAtPosition reads from the adapter, so position i refers to the filtered list,
            // not to realList.
            resultIntent.putExtra("LOCATION", adapterView.getItemAtPosition(i) as Location)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Locations"
        toolbar.inflateMenu(R.menu.simple_search)

        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_search) {
                // The query listener is only attached once the search item has been clicked.
                val searchView = item.actionView as SearchView
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // The match is a case-insensitive substring test in the default locale, so
                        // "ware" matches "Warehouse A". A null displayName yields null and never
                        // matches.
                        if (newText!!.isNotEmpty()) {
                            displayList.clear()
                            val search: String = newText.lowercase(Locale.getDefault())

                            realList.forEach {
                                if (it.displayName?.lowercase(Locale.getDefault())
                                        ?.contains(search) == true
                                ) {
                                    displayList.add(it)
                                }

                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            // An empty query restores the full sorted list.
                            displayList.clear()
                            displayList.addAll(realList)
                            adapter.notifyDataSetChanged()
                        }
                        return true
                    }
                })
            }

            // Every menu click is reported as handled, not only the search item.
            true
        }
    }
}
