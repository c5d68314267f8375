package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.View
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.dalmetro.boxstormmobile.adapters.ReorderItemAdapter
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderItem
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location

/**
 * Class: ReorderItemsActivity
 * Desc: Displays the inventory items that need to be reordered.
 */
class ReorderItemsActivity : AppCompatActivity() {
    private lateinit var location: Location
    private lateinit var reorderItems: Array<ReorderItem>

    /**
     * Builds the listView and parses the Activity extras.
     * @param savedInstanceState Bundle? - Saved state of the previous instance
     * of this Activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reorder_items)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Must run before location is read below, since reading an unset lateinit property throws.
        parseIntentExtras()

        this.title = "Items to Reorder - " + location.name
        val reorderList: ListView = findViewById(R.id.reorder_items_list)
        reorderList.adapter = ReorderItemAdapter(applicationContext, reorderItems)
    }

    /**
     * Reads the location and the items to reorder from the Activity intent extras.
     */
    private fun parseIntentExtras() {
        // A missing extra is null here, and casting it to the non-null type throws.
        location = intent.getSerializableExtra("LOCATION") as Location
        // Arrays keep their element type at runtime, so the sender must put an actual ReorderItem
        // array or this cast fails.
        reorderItems = intent.getSerializableExtra("REORDER_ITEMS") as Array<ReorderItem>
    }
}
