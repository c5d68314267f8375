/*
 * Lets the user edit the kit component list of the item held in the hosting ItemEditActivity's
 * model, shown in a RecyclerView through KitItemEditAdapter. Every change is written both to
 * model.item.kitItemList and to the adapter, so a row's position matches its list index. Adding
 * opens ItemActivity for a result; onActivityResult wraps the chosen Item in a new KitItem of
 * quantity ONE. Editing opens KitItemEditDialog and replaces the entry at the same index in both
 * lists.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.ItemActivity
import com.dalmetro.boxstormmobile.ItemEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.adapters.KitItemEditAdapter
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.KitItem
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.ui_components.KitItemEditDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ItemEditKitFragment : BxFragment() {

    /**
     * Private
     */
    private var _activity: ItemEditActivity? = null

    /**
     * Adapters
     */
    private lateinit var kitItemAdapter : KitItemEditAdapter

    /*****************************
     Fragment Methods
     */

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws if the host is not an ItemEditActivity; clearing it in onDetach makes
        // later callbacks skip their model updates.
        _activity = activity as ItemEditActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_item_edit_kit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // SELECT_ITEM is the request code used when the add button opens ItemActivity.
            if (requestCode == IntentCode.SELECT_ITEM) {
                // The cast is non-null, so a missing extras bundle or "ITEM" entry throws here
                // instead of reaching addItemToKit.
                val item = data?.extras?.getSerializable("ITEM") as Item
                addItemToKit(item)

            } else
                Log.e("ItemEditKitFragment", "Got an unhandled intent code")
        }
    }

    override fun onDetach() {
        _activity = null

        super.onDetach()
    }

    /*****************************
     Private Methods
     */

    private fun initializeUI() {
        // initialize recycler view
        view?.findViewById<RecyclerView>(R.id.item_edit_kit_items)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.item_edit_kit_items)!!.itemAnimator = DefaultItemAnimator()

        _activity?.let {
            // kitItemAdapter is lateinit and assigned only here, so without an attached activity
            // any later add or update call throws.
            kitItemAdapter = KitItemEditAdapter(it, this)

            it.findViewById<RecyclerView>(R.id.item_edit_kit_items).adapter = kitItemAdapter

            // Filling in list order keeps adapter position n equal to kitItemList index n, which
            // editLineItem relies on.
            it.model.item?.kitItemList?.forEach { kitItem -> kitItemAdapter.add(kitItem) }
        }

        initializeAddKitItemFAB()
    }

    private fun initializeAddKitItemFAB() {
        view?.findViewById<FloatingActionButton>(R.id.item_edit_kit_fab)!!.setOnClickListener {
            val intent = Intent(context, ItemActivity::class.java)
            intent.putExtra("KitItemList", true)
            // The result is delivered back to onActivityResult with request code SELECT_ITEM.
            startActivityForResult(intent, IntentCode.SELECT_ITEM)
        }
    }

    private fun addItemToKit(item: Item) {
        val kitItem = KitItem()
        kitItem.item = item
        kitItem.quantity = Quantity.ONE

        _activity?.let {
            // If the model item or its list is null, the kit item still shows in the adapter but
            // is not stored on the model.
            it.model.item?.kitItemList?.add(kitItem)
        }

        kitItemAdapter.add(kitItem)
    }

    /**
     * position must be kitItem's index in both kitItemList and the adapter, e.g. 2 for the third
     * row, because the edited item is written back there.
     */
    fun editLineItem(position: Int, kitItem: KitItem) {
        val dialog = KitItemEditDialog()
        dialog.kitItem = kitItem
        dialog.onFinish = { editedItem ->
            _activity?.let {
                // A null result from the dialog leaves both lists unchanged.
                if (editedItem != null) {
                    it.model.item?.kitItemList?.set(position, editedItem)
                    kitItemAdapter.update(position, editedItem)
                }
            }
        }

        val fm = fragmentManager
        fm?.let {
            dialog.show(fm, "edit kit item")
        }

    }

}
