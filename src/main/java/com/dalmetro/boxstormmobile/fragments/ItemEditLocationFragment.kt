/*
 * Manages the default storage locations of the item in ItemEditActivity's model, listed through
 * DefaultLocationEditAdapter. The add button and editDefaultLocation both flatten a map of parent
 * locations to their children into one picker list and show LocationPickerDialogFragment. The
 * chosen Location becomes an ItemLocation, and each change goes to model.item.itemLocationList and
 * to the adapter at matching positions. Candidates come from the activity's remainingLocations;
 * editing also adds the current parent's group from locationMap, so the location being replaced
 * can be picked again.
 */
package com.dalmetro.boxstormmobile.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.ItemEditActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.adapters.DefaultLocationEditAdapter
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.data_types.PickerData
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ItemEditLocationFragment : BxFragment() {

    /**
     * Private
     */
    private var _activity: ItemEditActivity? = null

    /**
     * Adapters
     */
    private lateinit var defaultLocationAdapter : DefaultLocationEditAdapter

    /*****************************
     Fragment Methods
     */

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws if the host is not an ItemEditActivity; the reference is cleared in onDetach so
        // late picker callbacks do nothing.
        _activity = activity as ItemEditActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_item_edit_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUI()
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
        view?.findViewById<RecyclerView>(R.id.item_edit_location_list)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.item_edit_location_list)!!.itemAnimator = DefaultItemAnimator()

        _activity?.let {
            // defaultLocationAdapter is lateinit and assigned only when an activity is attached.
            defaultLocationAdapter = DefaultLocationEditAdapter(it, this)

            it.findViewById<RecyclerView>(R.id.item_edit_location_list).adapter = defaultLocationAdapter

            // Adding in list order keeps adapter positions equal to itemLocationList indices,
            // which editDefaultLocation depends on.
            it.model.item?.itemLocationList?.forEach { location -> defaultLocationAdapter.add(location) }
        }

        initializeAddDefaultLocationFAB()
    }

    private fun initializeAddDefaultLocationFAB() {
        view?.findViewById<FloatingActionButton>(R.id.item_edit_location_fab)!!.setOnClickListener {

            // With no host activity this is an empty map, which leads to the toast below.
            val locations = _activity?.remainingLocations ?: hashMapOf()
            val pickerData = arrayListOf<PickerData>()
             // Each parent is followed directly by its children, e.g. {A: [A1, A2], B: []} gives
             // A, A1, A2, B.
             locations.forEach { (parent, children) ->
                pickerData.add(parent)

                children.forEach { child ->
                    pickerData.add(child)
                }
            }
            // When nothing is left to choose, a message is shown instead of the picker.
            if (pickerData.isEmpty())
                ToastUtil.showLong(activity, getString(R.string.error_no_more_locations))
            else {
                parentFragmentManager.let {
                    LocationPickerDialogFragment.display(pickerData, _activity?.model?.item, locationShowBoolean = false, fragmentManager = it, dismissListener = object : LocationPickerDialogFragment.DismissListener {
                        override fun onDismiss(item: PickerData) {
                            _activity?.let {
                                val location = ItemLocation()
                                // Throws if the picker returns a PickerData that is not a
                                // Location.
                                location.defaultLocation = item as Location
                                // Stores the chosen location's root parent, or the location itself
                                // when it has none, so a top-level pick is its own parent.
                                location.parentLocation = if (item.rootParentLocation != null) item.rootParentLocation!! else item
                                location.itemId = it.model.item?.id
                                location.version = null
                                // If the model item or its list is null, the location still
                                // appears in the adapter but is not stored.
                                it.model.item?.itemLocationList?.add(location)

                                defaultLocationAdapter.add(location)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * position must be defaultLocation's index in itemLocationList and in the adapter, since the
     * result is written back at that index.
     */
    fun editDefaultLocation(position: Int, defaultLocation: ItemLocation) {

        // get locations then add current location to list
        val locations = _activity?.remainingLocations
        val currentParent = defaultLocation.parentLocation
        val currentLocations = _activity?.locationMap?.get(currentParent)

        if (currentLocations != null && locations != null) {
            // Puts the current parent's group back into the candidate map so the existing choice
            // is offered alongside the remaining ones.
            locations[currentParent] = currentLocations
        }

        val pickerData = arrayListOf<PickerData>()

        // If remainingLocations is null, pickerData stays empty and the picker is still opened
        // with it.
        locations?.forEach { (parent, children) ->
            pickerData.add(parent)

            children.forEach { child ->
                pickerData.add(child)
            }
        }

        LocationPickerDialogFragment.display(pickerData, _activity?.model?.item, locationShowBoolean = false, fragmentManager = parentFragmentManager, dismissListener = object : LocationPickerDialogFragment.DismissListener {
            override fun onDismiss(item: PickerData) {
                _activity?.let {
                    defaultLocation.defaultLocation = item as Location
                    defaultLocation.parentLocation = if (item.rootParentLocation != null) item.rootParentLocation!! else item
                    // The same ItemLocation object is changed in place and set back at position,
                    // so its itemId and version are kept.
                    it.model.item?.itemLocationList?.set(position, defaultLocation)

                    defaultLocationAdapter.update(position, defaultLocation)
                }
            }
        })
    }

}
