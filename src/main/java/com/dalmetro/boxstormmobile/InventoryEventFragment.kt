/*
 * Lets the user give each scanned item a location and then sends add, remove, move or cycle
 * inventory events to the API. A first step builds one InventoryEvent per scan entry of the
 * HomeActivity's scan model. For a move, the source step's Next action opens a second instance
 * that edits clones of those events, which carry the destination. Once the view exists,
 * onActivityCreated sets labels and picker filters, loads every location and picks a root
 * location, whose subtree sets each event's starting location. Saving runs one batch request per
 * event in sequence, drops scan entries whose item ids come back, and pops the back stack.
 */
package com.dalmetro.boxstormmobile

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.dalmetro.boxstormmobile.adapters.InventoryEventAdapter
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEventResponse
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.ItemLocation
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.data_types.PickerData
import com.dalmetro.boxstormmobile.fragments.LocationPickerDialogFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class InventoryEventFragment : BxFragment() {
    /**
     * True only for the destination step of a move; it picks which list the adapter shows, which
     * menu action appears, and how many back-stack entries finish pops.
     */
    private var isMoveToStep: Boolean = false
    private var eventType: InventoryEventType? = null
    private var compositeDisposable: CompositeDisposable? = null
    private lateinit var rootLocationList: MutableList<Location>
    private lateinit var filteredLocationList: MutableList<Location>
    private lateinit var fullLocationList: MutableList<Location>
    lateinit var inventoryEventAdapter: InventoryEventAdapter

    private var _activity: HomeActivity? = null
    private var _context: Context? = null
    private var defaultLocation: Location? = null
    /**
     * Keys are the events from the source step and values are their clones edited here, so the
     * keys keep the source location; it is only initialized on a destination step.
     */
    private lateinit var moveInventoryEventMap: MutableMap<InventoryEvent, InventoryEvent>
    /**
     * When true, the next location picked for a row offers to apply it to every row; rowClicked
     * turns it off after one offer and setRootLocation recomputes it.
     */
    var promptSubLocationSetAll: Boolean = false
    /**
     * The list the adapter shows and that location picks change: the event list itself on a first
     * step, the clones on a destination step.
     */
    private var currentInventoryEvents: MutableList<InventoryEvent>? = null
    private var inventoryEventList: MutableList<InventoryEvent>? = null
    /**
     * Passed to the location picker: true when choosing a source (remove, move source), false when
     * choosing a destination.
     */
    private var onlyShowLocationsWithQuantity: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compositeDisposable = CompositeDisposable()

        _activity = activity as? HomeActivity
        setHasOptionsMenu(true)
        arguments?.let {
            eventType = it.getSerializable(INVENTORY_EVENT_TYPE) as InventoryEventType?
        }
        // A list assigned before creation, as showMoveTo does, marks this instance as the
        // destination step of a move. A destination step that the system re-creates finds the
        // events in its arguments instead.
        if (inventoryEventList == null)
            inventoryEventList = (arguments?.getSerializable(INVENTORY_EVENTS) as? Array<InventoryEvent>)?.toMutableList()
        // No events: this is a first step. eventType!! relies on the type argument, which both
        // newInstance overloads set.
        if (inventoryEventList == null) {
            isMoveToStep = false
            inventoryEventList = mutableListOf()
            _activity?.let {
                it.scanModel.scanEntries.forEach { se ->
                    inventoryEventList!!.add(InventoryEvent(se, eventType!!))
                }
            }
        } else {
            isMoveToStep = true
            // Cloning lets this screen set destinations while each key event keeps its source
            // location for doMoveEvent.
            moveInventoryEventMap = mutableMapOf()
            inventoryEventList?.forEach {
                moveInventoryEventMap[it] = it.clone()
            }
        }

        (activity?.application as? DalmetroApplication)?.let {
            // The user's default location wins over the company's; company must be non-null when
            // the user has none.
            defaultLocation = DalmetroApplication.user.defaultLocation ?: DalmetroApplication.company!!.defaultLocation
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _context = context
    }

    override fun onDetach() {
        super.onDetach()
        _context = null
    }

    override fun onResume() {
        super.onResume()
        _activity = activity as? HomeActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        eventType?.let {
            when (it) {
                InventoryEventType.ADD -> {
                    _activity?.title = "Add Inventory"
                    view?.findViewById<TextView>(R.id.locationTextView)!!.text = getString(R.string.destination_location)
                    onlyShowLocationsWithQuantity = false
                }
                InventoryEventType.REMOVE -> {
                    _activity?.title = "Remove Inventory"
                    view?.findViewById<TextView>(R.id.locationTextView)!!.text = getString(R.string.source_location)
                    onlyShowLocationsWithQuantity = true
                }
                InventoryEventType.MOVE -> {
                    _activity?.title = "Move: Source"
                    view?.findViewById<TextView>(R.id.locationTextView)!!.text = getString(R.string.source_location)
                    onlyShowLocationsWithQuantity = true
                }
                InventoryEventType.CYCLE -> {
                    _activity?.title = "Cycle Inventory"
                    view?.findViewById<TextView>(R.id.locationTextView)!!.text = getString(R.string.destination_location)
                    onlyShowLocationsWithQuantity = false
                }
                else -> { }
            }
        }

        val ed = view?.findViewById<ListView>(R.id.item_show_inventory_list)!!
        // Both move steps carry the MOVE type, so the destination step overrides the source label
        // and filter set above.
        if (eventType == InventoryEventType.MOVE && isMoveToStep) {
            view?.findViewById<TextView>(R.id.locationTextView)!!.text = getString(R.string.destination_location)
            onlyShowLocationsWithQuantity = false
        }
        currentInventoryEvents = if (isMoveToStep) {
            moveInventoryEventMap.values.toMutableList()
        } else {
            inventoryEventList
        }

        // Provisional value; setRootLocation recomputes it once locations arrive.
        if(inventoryEventList!!.size > 1) {
            promptSubLocationSetAll = true
        }

        // The adapter gets the same list object as currentInventoryEvents, so changes to those
        // events show after notifyDataSetChanged.
        inventoryEventAdapter = InventoryEventAdapter(activity!!.applicationContext, currentInventoryEvents, eventType)

        ed.adapter = inventoryEventAdapter
        ed.setOnItemClickListener { _, _, i, _ ->
            rowClicked(inventoryEventAdapter.getItem(i)!!)
        }

        fullLocationList = mutableListOf()
        rootLocationList = mutableListOf()
        filteredLocationList = mutableListOf()
        // Root choice: the default location if it is a root, else the root above it, else the root
        // whose displayName sorts first. Example: default Bin under Shelf under Warehouse gives
        // Warehouse. A null list leaves every event's location unchanged.
        _activity?.execute(_activity!!.api.getLocations()) { locations ->
            locations.list?.let { list ->
                list.forEach {
                    fullLocationList.add(it)
                    if(it.depth == 0) {
                        rootLocationList.add(it)
                    }
                }
                if(defaultLocation != null && rootLocationList.contains(defaultLocation!!)) {
                    setRootLocation(defaultLocation!!)
                } else if(defaultLocation != null && fullLocationList.contains(defaultLocation!!) && !rootLocationList.contains(defaultLocation!!)) {
                    setRootLocation(grabRootLocation(defaultLocation!!))
                } else {
                    setRootLocation(rootLocationList.minByOrNull { it.displayName!! }!!)
                }
            }
        }
    }

    override fun onStart() {
        _activity = activity as? HomeActivity

        super.onStart()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_inventory_event, container, false)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The first move step shows Next to reach the destination step; every other case shows
        // Save.
        if (eventType == InventoryEventType.MOVE && !isMoveToStep) {
            menu.findItem(R.id.action_next)?.isVisible = true
        } else if (eventType == InventoryEventType.MOVE && isMoveToStep) {
            _activity?.title = "Move: Destination"
            menu.findItem(R.id.action_save)?.isVisible = true
        } else {
            menu.findItem(R.id.action_save)?.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // Exceptions from showMoveTo or saving are printed and fall back to the default menu
            // handling.
            return when (item.itemId) {
                R.id.action_next -> {
                    showMoveTo()
                    true
                }
                R.id.action_save -> {
                    saveInventoryEvents()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Follows parentLocation links recursively to the top: Bin -> Shelf -> Warehouse returns
     * Warehouse.
     */
    private fun grabRootLocation(location: Location): Location {
        var tempLocation: Location = location
        if(tempLocation.parentLocation != null) {
            tempLocation = grabRootLocation(tempLocation.parentLocation!!)
        }
        return tempLocation
    }

    /**
     * For each event the location starts as the root, becomes the default location when that is a
     * non-root inside the root's subtree, and is then overridden by the defaultLocation of the
     * first ItemLocation whose parentLocationId equals the root's id.
     */
    private fun setRootLocation(rootLocation: Location) {
        filteredLocationList = getFilteredLocationList(rootLocation)

        currentInventoryEvents!!.forEach { inventoryEvent ->
            val itemLocations = inventoryEvent.item!!.itemLocationList

            // check to see if the default location can be used in this part of the tree
            var tempDefaultLocation: Location = rootLocation
            // A default location that is itself a root is not used as such; the chosen root stays
            // in place.
            if(rootLocationList.contains(defaultLocation)) {
                tempDefaultLocation = rootLocation
            } else if(filteredLocationList.contains(defaultLocation)) {
                tempDefaultLocation = defaultLocation!!
            }

            var setLocation: Location = tempDefaultLocation
            if(itemLocations.isNotEmpty()) {
                for(iL: ItemLocation in itemLocations) {
                    if(iL.parentLocationId == rootLocation.id!!) {
                        setLocation = iL.defaultLocation
                        break
                    }
                }
            }
            inventoryEvent.locationId = setLocation.id
            inventoryEvent.location = setLocation
        }

        // The set-all offer only makes sense with several events and more than one location in the
        // subtree to choose from.
        if(inventoryEventList!!.size > 1 && filteredLocationList.size > 1) {
            promptSubLocationSetAll = true
        } else {
            promptSubLocationSetAll = false
        }

        inventoryEventAdapter.notifyDataSetChanged()
    }

    private fun rowClicked(inventoryEvent: InventoryEvent) {
        // The picked location is cast to Location and applied to this row's event only; the
        // set-all offer follows when the flag is on.
        LocationPickerDialogFragment.display(null, inventoryEvent.item, onlyShowLocationsWithQuantity, parentFragmentManager, object : LocationPickerDialogFragment.DismissListener {
            override fun onDismiss(item: PickerData) {
                (item as Location).let {
                    inventoryEvent.location = it
                    inventoryEvent.locationId = it.id
                    inventoryEventAdapter.notifyDataSetChanged()

                    if (promptSubLocationSetAll) {
                        setSubLocationForAll(it)
                        // Turned off whether or not the user accepts, so the offer appears once
                        // per root selection.
                        promptSubLocationSetAll = !promptSubLocationSetAll
                    }
                }
            }
        })
    }

    /**
     * Asks for confirmation; Yes gives every event in currentInventoryEvents the chosen location,
     * Cancel changes nothing.
     */
    internal fun setSubLocationForAll(subloc: Location) {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("Set All Item Locations To Selected?")
        alertDialog.setMessage("Would you like to set all of the items locations to the selected option?")
        alertDialog.setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->
            currentInventoryEvents!!.forEach { i ->
                i.location = subloc
                i.locationId = subloc.id
            }
            inventoryEventAdapter.notifyDataSetChanged()
        }

        alertDialog.setNegativeButton(R.string.generic_simple_cancel) { _, _ ->
            //nothing
        }
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Collects descendants depth first by matching parentLocationId in fullLocationList. The root
     * itself is appended only at depth 0, since deeper nodes are already added by their caller.
     * Example: Warehouse (depth 0) with Shelf under it and Bin under Shelf gives [Shelf, Bin,
     * Warehouse].
     */
    private fun getFilteredLocationList(rootLocation: Location?): MutableList<Location> {
        val locations: MutableList<Location> = mutableListOf()

        fullLocationList.forEach {
            if(it.parentLocationId != null && it.parentLocationId == rootLocation!!.id) {
                locations.add(it)
                locations.addAll(getFilteredLocationList(it))
            }
        }

        if(rootLocation!!.depth == 0) {
            locations.add(rootLocation)
        }

        return locations
    }

    private fun showMoveTo() {
        val ie = InventoryEventFragment.newInstance(currentInventoryEvents)
        // Assigned before the new instance's onCreate runs, so that list is what marks it as the
        // destination step; the argument array serves only a system re-creation.
        ie.inventoryEventList = this.inventoryEventList
        val ft = _activity?.supportFragmentManager?.beginTransaction()
        ft?.replace(R.id.content_frame, ie)
        // The back-stack entry is why finish on the destination step pops twice.
        ft?.addToBackStack(null)
        ft?.commit()
    }

    private fun saveInventoryEvents() {
        when(eventType) {
            InventoryEventType.MOVE -> {
                doMoveEvent()
            }
            InventoryEventType.ADD,InventoryEventType.REMOVE,InventoryEventType.CYCLE -> {
                doSimpleEvent()
            }
            else -> { }
        }
    }

    private fun doMoveEvent() {
        // Each source event gets its clone's locationId as moveToLocationId and its own tracking
        // logs as moveToTrackingLogList before being sent.
        val invList: MutableList<InventoryEvent> = ArrayList(moveInventoryEventMap.keys)
        invList.forEach { it ->
            it.moveToLocationId = moveInventoryEventMap[it]!!.locationId
            it.moveToTrackingLogList = it.trackingLogList
        }
        val requests: MutableList<Observable<List<InventoryEventResponse>>> = ArrayList()
        invList.forEach {
            // One request per event; concat in performNetworkCall subscribes to each only after
            // the previous one completes.
            requests.add(_activity!!.api.doBatchInventoryEvent(it).subscribeOn(Schedulers.newThread()))
        }
        performNetworkCall(requests as ArrayList)
    }

    private fun doSimpleEvent() {
        val invList: MutableList<InventoryEvent> = ArrayList(currentInventoryEvents!!)
        val requests: MutableList<Observable<List<InventoryEventResponse>>> = ArrayList()
        invList.forEach {
            requests.add(_activity!!.api.doBatchInventoryEvent(it).subscribeOn(Schedulers.newThread()))
        }
        performNetworkCall(requests as ArrayList)
    }

    private fun performNetworkCall(requests: ArrayList<Observable<List<InventoryEventResponse>>>) {
        // Requests run in order and results reach the main thread; delayError true lets
        // already-received responses be handled before an error. After success or error, finish
        // leaves the screen.
        Observable.concat(requests)
        .observeOn(AndroidSchedulers.mainThread(), true)
        .doAfterTerminate { finish() }
        .doOnSubscribe {
            // Kept in the composite so onPause can dispose a call still running.
            compositeDisposable?.add(it)
        }
        .subscribe( { responses ->
                responses.forEach { response ->
                    for (i: Int in 0 until _activity?.scanModel?.scanEntries!!.size) {
                        if (_activity?.scanModel?.scanEntries!!.get(i).item.id!! == response.itemID) {
                            _activity?.scanModel?.scanEntries!!.removeAt(i)
                            break
                        }
                    }
                }
            }
        , {
            // A failing request ends the concat, so the requests after it are not sent.
            showErrorDialog()
        })
    }

    private fun showErrorDialog() {
        val builder = AlertDialog.Builder(_context)
        builder.setTitle(R.string.error_failed_inventory_events_title)
        builder.setMessage(R.string.error_failed_inventory_events_message)
        builder.setPositiveButton(R.string.generic_simple_confirmation, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun finish() {
        if (isMoveToStep) {
            // Two queued pops remove this destination step and the source step below it, returning
            // to the screen before the move.
            parentFragmentManager.popBackStack()
            parentFragmentManager.popBackStack()
        } else {
            // A first step removes only itself, synchronously.
            parentFragmentManager.popBackStackImmediate()
        }
    }

    override fun onPause() {
        super.onPause()
        // clear disposes pending calls but keeps the composite usable for later subscriptions.
        compositeDisposable?.clear()
    }

    companion object {
        private const val INVENTORY_EVENT_TYPE = "inventoryEventType"
        private const val INVENTORY_EVENTS = "inventoryEvents"

        /**
         * Used for first steps; the event list is built from the scan model in onCreate.
         */
        fun newInstance(eventTypeConst: InventoryEventType): InventoryEventFragment {
            val fragment = InventoryEventFragment()
            val args = Bundle()
            args.putSerializable(INVENTORY_EVENT_TYPE,
                    eventTypeConst)
            fragment.arguments = args
            return fragment
        }

        /**
         * Creates a move destination step; the type is forced to MOVE and the events go in as an
         * array.
         */
        fun newInstance(inventoryEvents: MutableList<InventoryEvent>?): InventoryEventFragment{
            val fragment = InventoryEventFragment()
            val args = Bundle()
            args.putSerializable(INVENTORY_EVENTS,inventoryEvents?.toTypedArray())
            args.putSerializable(INVENTORY_EVENT_TYPE, InventoryEventType.MOVE)
            fragment.arguments = args
            return fragment
        }
    }
}
