package com.dalmetro.boxstormmobile.ui_components

import android.app.Activity
import android.view.View
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.google.android.material.floatingactionbutton.FloatingActionButton

class InventoryFAB(val activity: Activity) {
    private var inventoryEventMenuIsOpen = false
    /**
     * Must be assigned before any sub-FAB is tapped, or the lateinit access throws.
     */
    lateinit var onInventoryEventSelectHandler: (InventoryEventType) -> Unit

    // Menu items
    private val show: FloatingActionButton = activity.findViewById(R.id.fab_inventory_show)
    private val add: FloatingActionButton = activity.findViewById(R.id.fab_inventory_add)
    private val remove: FloatingActionButton = activity.findViewById(R.id.fab_inventory_remove)
    private val cycle: FloatingActionButton = activity.findViewById(R.id.fab_inventory_cycle)
    private val move: FloatingActionButton = activity.findViewById(R.id.fab_inventory_move)

    // Animation duration for menu open and close
    private val dur = (activity.resources.getInteger(R.integer.dur_inventory_fab_menu) * 1.5).toLong()

    // Vector drawable animations for FAB show and hide
    private val animOpen = AnimatedVectorDrawableCompat.create(activity, R.drawable.anim_inventory_fab_open)
    private val animClose = AnimatedVectorDrawableCompat.create(activity, R.drawable.anim_inventory_fab_close)

    init {
        // Toggle inventory event menu
        show.setOnClickListener { toggleInventoryEventMenu() }

        // Set onClick handlers for buttons
        add.setOnClickListener(makeInventoryEventSelectHandler(InventoryEventType.ADD))
        remove.setOnClickListener(makeInventoryEventSelectHandler(InventoryEventType.REMOVE))
        cycle.setOnClickListener(makeInventoryEventSelectHandler(InventoryEventType.CYCLE))
        move.setOnClickListener(makeInventoryEventSelectHandler(InventoryEventType.MOVE))
    }

    /**
     * Close the inventory event menu if it is open and the user touches a passed
     * view. Call on views so users can close the inventory FAB by touching whitespace.
     */
    fun setOffMenuCloseView(view: View) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener { _, _ ->
            if (inventoryEventMenuIsOpen) closeInventoryEventMenu()
            // Returning false leaves the touch unconsumed, so the view still handles it normally.
            false
        }
    }

    private fun toggleInventoryEventMenu() {
        // The flag changes as soon as the tap lands, so a second tap mid-animation reverses it. A
        // new animate() call on the same property replaces the running animation.
        if (inventoryEventMenuIsOpen) closeInventoryEventMenu()
        else openInventoryEventMenu()
    }

    /**
     * Open the inventory event menu when the user taps the inventory FAB.
     * The menu consists of several small FABs that are each shifted in a
     * different direction around the semi-circle when the menu opens or
     * collapsed to the center in the stacked ("closed") resting position.
     */
    private fun openInventoryEventMenu() {
        // Set open flag
        inventoryEventMenuIsOpen = true

        // Show open vector drawable and start animation
        animOpen?.also {
            show.setImageDrawable(it)
            it.start()
        }

        // Animate sub FABs to open position
        add.animate()
            .setDuration(dur)
            .translationX(-activity.resources.getDimension(R.dimen.std_100))
            .translationY(-activity.resources.getDimension(R.dimen.std_40))
        // Negative Y moves upward. add and move fan out wide and low, while remove and cycle sit
        // closer in and higher, forming a semicircle.
        remove.animate()
            .setDuration(dur)
            .translationX(-activity.resources.getDimension(R.dimen.std_40))
            .translationY(-activity.resources.getDimension(R.dimen.std_90))
        cycle.animate()
            .setDuration(dur)
            .translationX(activity.resources.getDimension(R.dimen.std_40))
            .translationY(-activity.resources.getDimension(R.dimen.std_90))
        move.animate()
            .setDuration(dur)
            .translationX(activity.resources.getDimension(R.dimen.std_100))
            .translationY(-activity.resources.getDimension(R.dimen.std_40))
    }

    /**
     * Zero translation returns each sub-FAB to its layout position. Calling this while already
     * closed replays the close animation.
     */
    private fun closeInventoryEventMenu() {
        // Set open flag
        inventoryEventMenuIsOpen = false

        // Show close vector drawable and start animation
        animClose?.also {
            show.setImageDrawable(it)
            it.start()
        }

        // Collapse sub FABs to resting position
        add.animate().setDuration(dur).translationX(0f).translationY(0f)
        remove.animate().setDuration(dur).translationX(0f).translationY(0f)
        cycle.animate().setDuration(dur).translationX(0f).translationY(0f)
        move.animate().setDuration(dur).translationX(0f).translationY(0f)
    }

    private fun makeInventoryEventSelectHandler(inventoryEventType: InventoryEventType): View.OnClickListener
            = View.OnClickListener {
                // The menu is closed before the handler runs, so the handler always sees a closed
                // menu.
                closeInventoryEventMenu()
                onInventoryEventSelectHandler(inventoryEventType)
            }

}
