/*
 * A full-screen dialog lets the user pick an inventory location from a list, either by tapping a
 * row, by typing into the toolbar search or by scanning a code with the camera. While its view is
 * created it reads an item, a quantity flag and an optional inclusion list from its arguments. It
 * then fetches every location through the host BxActivity's api and fills the expandable adapter,
 * optionally narrowing the list to locations holding stock of the item plus their ancestors. Any
 * accepted pick goes to dismissListener before the dialog closes, and display sets that listener
 * on the instance. The scannerOpen flag ties the sliding scanner view to the camera across pause
 * and resume.
 */
package com.dalmetro.boxstormmobile.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.data_types.PickerData
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.PermissionUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.isNull
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import java.util.Locale
import kotlin.comparisons.compareValues

class LocationPickerDialogFragment : DialogFragment() {
    /**
     * Host activity cast to BxActivity, or null for any other host; in that case getLocationById
     * and fetchLocationData send no request.
     */
    private var _activity : BxActivity? = null
    /**
     * Holds every location from the last fetch; locations named by inventory events but missing
     * here are appended so that indexOf can find them later.
     */
    lateinit var locationDataList : MutableList<Location>
    lateinit var toolbar : Toolbar
    lateinit var adapter: ExpandablePickerAdapter
    private lateinit var codeScanner: CodeScanner
    /**
     * When non-null, only these locations are shown and only these may be picked by code;
     * membership uses contains, so it rests on Location equality.
     */
    var inclusionList : List<Location>? = null
    private var inventoryItem : Item? = null
    /**
     * Read from the arguments in onCreateView; the inventory-event callback forces it with !!, so
     * it must be non-null by then.
     */
    var onlyShowLocationsWithQty : Boolean? = false
    var searchView : SearchView? = null
    /**
     * True while the scanner view is slid into place; it gates decode results and decides whether
     * onPause and onResume touch the camera.
     */
    private var scannerOpen = false
    lateinit var dismissListener: DismissListener
    private var swipeContainer : SwipeRefreshLayout? = null
    /**
     * A decode that arrives after the scanner was closed is ignored; otherwise the phone vibrates,
     * the scanner closes and the scanned text is looked up as a location code.
     */
    private val barcodeDecodeCallback  = DecodeCallback { scanResult ->
        if (scannerOpen) {
            AppUtil.vibrate(context, VIBRATION_DURATION)
            closeScanner()
            getLocationById(scanResult.text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        _activity = activity as? BxActivity
        // Re-created by the system, as on a rotation, the picker has no one to give a pick to, so
        // it closes.
        if (!this::dismissListener.isInitialized) dismiss()
    }

    /**
     * Every row tap becomes a pick through dismissDialog; adapter must exist before
     * fetchLocationData and the search listener use it, so this runs first in onCreateView.
     */
    fun setupUI(recyclerView : RecyclerView) {
        adapter = ExpandablePickerAdapter(object :
            ExpandablePickerAdapter.RecyclerAdapterListener {
            override fun onClick(item: PickerData) {
                dismissDialog(item)
            }
        })
        val layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The style is set before super builds the dialog so that the full-screen theme is applied
        // to it.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);


        val dialog = super.onCreateDialog(savedInstanceState)

        return dialog
    }

    @SuppressLint("CutPasteId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {


        super.onCreateView(inflater, container, savedInstanceState)

        //Grab data from bundle
        inventoryItem = arguments?.getSerializable("item") as Item?
        onlyShowLocationsWithQty = arguments?.getSerializable("locationShowBoolean") as Boolean
        inclusionList = arguments?.getSerializable("list") as List<Location>?
        val view: View =
            inflater.inflate(R.layout.layout_full_screen_dialog, container, false)
        val recyclerView : RecyclerView =
            view.findViewById(R.id.recyclerView)
        setupUI(recyclerView)
        // Loading starts while the view is still being built; results land in the adapter wired
        // just above.
        fetchLocationData()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _activity = activity as? BxActivity

        toolbar = view.findViewById(R.id.toolbar)
        // The toolbar takes the host activity's title.
        toolbar.title = activity?.title
        toolbar.inflateMenu(R.menu.expandable_picker_menu)

        searchView = toolbar.menu.findItem(R.id.action_search).actionView as SearchView

        //Handle search
        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            // Submitted text is treated as a possible location code; returning false leaves the
            // SearchView's own handling in place.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if(query != null){
                    searchView!!.clearFocus()
                    getLocationById(query)
                }
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke shows the refresh indicator and filters the adapter's current
                // list by the new text.
                beginLoading()
                adapter.filter.filter(newText)
                return false
            }

        })

        val applicationContext = context?.applicationContext
        // With permission already granted the scanner is built now; otherwise it is built in
        // onRequestPermissionsResult once the grant arrives.
        if(applicationContext != null) {
            //See if we have scan permission, if not request it
            if(PermissionUtil.hasScanPermission(applicationContext)){
                setupCodeScanner()
            }else{
                requestPermissions(arrayOf(
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), CAM_READ_WRITE)
            }
        }


        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.location_scan_button -> {
                    toggleScanner()
                    true
                }
                else -> false
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once the permissions asked for at onViewCreated are granted, the scanner is set up.
        if (requestCode == CAM_READ_WRITE && context?.let { PermissionUtil.hasScanPermission(it) } == true) setupCodeScanner()
    }

    override fun onResume() {
        super.onResume()
        // The camera let go at onPause is taken again for a scanner left open.
        if (scannerOpen) codeScanner.startPreview()
    }

    override fun onPause() {
        // Only the camera is let go here; scannerOpen stays true, so onResume knows to start the
        // preview again.
        if (scannerOpen) codeScanner.releaseResources()
        super.onPause()
    }

    private fun toggleScanner(){
        if(!scannerOpen){
            openScanner()
        }else{
            closeScanner()
        }
    }

    /**
     * Opens only a scanner whose y is negative, meaning slid above its place: it becomes visible,
     * animates to translation 0 and starts the preview. Failures inside the try block are logged
     * under the tag and not rethrown.
     */
    private fun openScanner(){
        try {
            if (view!!.findViewById<CodeScannerView?>(R.id.location_scanner).y < 0) {
                scannerOpen = true
                activity?.runOnUiThread {
                    view!!.findViewById<CodeScannerView?>(R.id.location_scanner).visibility =
                        View.VISIBLE
                    view!!.findViewById<CodeScannerView?>(R.id.location_scanner)
                        .animate().translationY(0f)
                    codeScanner.startPreview()
                }
            }
        }catch (e: Exception){Log.e("ItemFragment", e.toString())}
    }

    /**
     * Binds a CodeScanner to the layout's scanner view and routes its decodes to
     * barcodeDecodeCallback; tapping the view restarts the preview. Nothing happens when the
     * fragment has no activity or the view is absent.
     */
    private fun setupCodeScanner(){
        val act = activity
        if(act != null) {
            view?.findViewById<CodeScannerView?>(R.id.location_scanner)?.also {
                codeScanner = CodeScanner(act, it)
                codeScanner.decodeCallback = barcodeDecodeCallback
                it.setOnClickListener {
                    act.runOnUiThread{
                        codeScanner.startPreview()
                    }
                }
            }

        }
    }

    /**
     * The reverse test of openScanner, so only an open scanner is closed. The camera is released
     * first, then the view slides up by its height plus its y. For a height of 400 at y 0 it moves
     * to translation -400, then it is hidden.
     */
    private fun closeScanner(){
        try{
            if(view!!.findViewById<CodeScannerView?>(R.id.location_scanner).y >= 0) {
                scannerOpen = false
                codeScanner.releaseResources()
                activity?.runOnUiThread {
                    view!!.findViewById<CodeScannerView?>(R.id.location_scanner)?.animate()?.translationY(
                        -(view!!.findViewById<CodeScannerView?>(R.id.location_scanner)!!.height.toFloat() + view!!.findViewById<CodeScannerView?>(R.id.location_scanner)!!.y))
                    codeScanner.stopPreview()
                    view!!.findViewById<CodeScannerView?>(R.id.location_scanner).visibility = View.GONE
                }
            }
        }catch (e: Exception){ Log.e("ItemFragment", e.toString()) }
    }

    /**
     * Text carrying a location code is fetched by id. execute gets the request, a callback run at
     * the start, a callback given a success flag, and a callback given the Location. Any other
     * text goes back into the search box as a filter.
     */
    private fun getLocationById(query: String) {
        if(_activity != null) {
            val activity = _activity!!
            val locationId = extractLocationId(query)
            if (locationId > -1) {
                activity.execute(
                    activity.api.getLocationById(locationId),
                    { beginLoading() },
                    {
                        endLoading()
                        // A false flag means no location came back for that id, and the user is
                        // told which id failed.
                        if (!it) {
                            //Location was not found, let user know
                            activity.runOnUiThread {
                                ToastUtil.showShort(
                                    activity,
                                    activity.getString(
                                        R.string.error_fetch_location_id,
                                        locationId.toString()
                                    )
                                )
                            }
                        }
                    },
                    {
                        // Locations outside a given inclusionList are refused, and the toast names
                        // their root parent location.
                        if (!inclusionList.isNull() && !inclusionList?.contains(it)!!) {
                            activity.runOnUiThread {
                                ToastUtil.showShort(
                                    activity,
                                    activity.getString(
                                        R.string.error_fetch_location_selected,
                                        it.rootParentLocation?.name
                                    )
                                )
                            }
                            return@execute
                        }

                        // Deleted locations are refused as well; only a location passing both
                        // checks becomes the pick.
                        if(it.deleted!!){
                            activity.runOnUiThread {
                                ToastUtil.showShort(
                                    activity,
                                    activity.getString(
                                        R.string.error_fetch_location_deleted, it.name.toString()
                                    )
                                )
                            }
                            return@execute
                        }
                        // Location is passed where PickerData is expected, so Location implements
                        // PickerData.
                        dismissDialog(it)
                    }
                )
            }else{
                // setQuery without submit still triggers onQueryTextChange, so the scanned or
                // typed text filters the list instead of being lost.
                this@LocationPickerDialogFragment.activity?.runOnUiThread {
                    searchView?.isIconified = false
                    searchView?.setQuery(query, false)
                    searchView?.clearFocus()
                }
            }
        }
    }

    /**
     * Finds the first "locid" in any letter case and parses everything after it as an Int.
     * "LOCID42" gives 42, "locid42x" gives -1, and "locid" alone is too short and gives -1.
     * "locid-3" parses to -3, which the caller's > -1 check refuses.
     */
    private fun extractLocationId(scannedText: String): Int {
        if (scannedText.lowercase(Locale.getDefault()).contains("locid") && scannedText.length > 5) {
            val startIndex = scannedText.lowercase(Locale.getDefault()).indexOf("locid") + 5
            val substring = scannedText.substring(startIndex)
            val numericPart = substring.toIntOrNull()
            return numericPart ?: -1
        }

        return -1
    }

    /**
     * Routed through runOnUiThread so request callbacks can call it; with swipeContainer null this
     * has no effect.
     */
    private fun beginLoading(){
        activity?.runOnUiThread{ swipeContainer?.isRefreshing = true }
    }

    private fun endLoading(){
        activity?.runOnUiThread{ swipeContainer?.isRefreshing = false }

    }

    /**
     * With an item, the list comes from that item's inventory events. Without one, the locations
     * that inclusionList allows (all when it is null) are shown sorted by name.
     */
    private fun fetchLocationData() {
        if(_activity != null){
            val activity = _activity!!

            // This execute form takes the request and one callback that receives the list wrapper;
            // a null list leaves the adapter unchanged.
            activity.execute(
                activity.api.getLocations(), { body : ListTransformer<Location> ->
                    if(body.list != null) {

                        locationDataList = body.list!!.toMutableList()

                        var filterList : MutableList<Location> = mutableListOf()
                        // Inclusion filtering keeps the fetched order; the name sort happens only
                        // on the path without an item.
                        if(!inclusionList.isNull()){
                            for(location in locationDataList){
                                if(inclusionList?.contains(location)!!){
                                    filterList.add(location)
                                }
                            }
                        }else{
                            filterList = locationDataList.toMutableList()
                        }

                        val id = inventoryItem?.id
                        if (id != null) {
                            //Find locations with qty
                            activity.execute(
                                activity.api.getAllInventoryEvents(id, true, 0.00001),
                                {
                                    var locationsWithQty : MutableList<Location> = mutableListOf()
                                    if(it.list !=null){
                                        val list = it.list!!
                                        val parentLocations : MutableList<Location> = mutableListOf()
                                        // Without the quantity restriction, locationsWithQty is
                                        // the very list object filterList, so the subtexts below
                                        // are written onto those shown locations. With the
                                        // restriction it starts empty and grows only through
                                        // findAllParents.
                                        if(!onlyShowLocationsWithQty!!){
                                            locationsWithQty = filterList
                                        }
                                        for (e in list){
                                            if(!locationDataList.contains(e.location)){
                                                //Add the event's location when it is missing from the list
                                                if (e.location != null) {
                                                    // Appending the event's location lets the indexOf
                                                    // lookup just below find an entry instead of -1.
                                                    locationDataList.add(e.location!!)
                                                }
                                            }
                                            // Only when restricted to quantity are the event's
                                            // location and its ancestors collected, so the tree
                                            // can still show parents of stocked locations. An
                                            // event without a location adds none.
                                            if(onlyShowLocationsWithQty!! && e.location != null) {
                                                // The instance from locationDataList is passed, not
                                                // the event's own object. parentLocations is shared
                                                // across events and added in full each time, so
                                                // entries repeat. This runs before this event's
                                                // subtext is written, so the "Qty: 0" check in
                                                // findAllParents sees only text set earlier.
                                                findAllParents(
                                                    locationDataList[locationDataList.indexOf(e.location)],
                                                    locationDataList,
                                                    parentLocations
                                                )
                                                locationsWithQty.addAll(parentLocations)
                                            }
                                            // The matching shown entry gets the event's quantity,
                                            // so an event with totalLocationQty 5 gives "Qty: 5"
                                            // in black.
                                            if(locationsWithQty.contains(e.location)) {
                                                locationsWithQty[locationsWithQty.indexOf(e.location)].setPickerDataSubText("Qty: ${e.totalLocationQty}")
                                                locationsWithQty[locationsWithQty.indexOf(e.location)].setPickerDataSubTextHighlightColor(R.color.black)
                                            }
                                        }
                                    }
                                    // Parents are added once per event, so duplicates by id are
                                    // dropped here, keeping the first occurrence. As without an
                                    // item, only what inclusionList allows is shown.
                                    adapter.setList(locationsWithQty.distinctBy { it.id }.filter { inclusionList?.contains(it) ?: true })
                                }
                            )
                        }else{
                            // Without an item, rows are sorted by name through compareValues,
                            // where a null name sorts first.
                            adapter.setList(filterList.sortedWith(kotlin.Comparator { o1, o2 -> compareValues(o1.name, o2.name) }))
                        }
                    }
            })
        }

    }

    /**
     * Adds child, then recurses into every location in visibleList whose id equals child's
     * parentLocationId, entered only when pickerDataParentId is non-null. For A inside B inside C
     * the list gains A, B, C. The filled list is also returned, and a child whose subtext is
     * exactly "Qty: 0" is marked red.
     */
    private fun findAllParents(
        child: Location,
        visibleList: List<Location>,
        parentList: MutableList<Location> = mutableListOf()
    ): List<Location> {
        if(child.pickerDataSubText == "Qty: 0"){
            child.setPickerDataSubTextHighlightColor(R.color.red)
        }
        parentList.add(child)
        if (child.pickerDataParentId != null) {
            val parents = visibleList.filter { it.id == child.parentLocationId }
            if (parents.isNotEmpty()) {
                for (parent in parents) {
                    findAllParents(parent, visibleList, parentList)
                }
            }
        }
        return parentList
    }



    override fun onStart() {
        super.onStart()
        // The window is stretched to match the parent in both directions once it exists at start.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun dismissDialog(item : PickerData){
        // The listener gets the pick before dismissal; dismissListener is lateinit, so it must
        // have been set, as display does.
        dismissListener.onDismiss(item)
        dismiss()
    }


    /**
     * Receives the chosen entry, from either a row tap or a location fetched by code.
     */
    interface DismissListener {
        fun onDismiss(item : PickerData)
    }

    companion object {
        private const val TAG_RECYCLER_DIALOG = "Recycler Dialog"
        /**
         * Request code sent with the permission request and matched in onRequestPermissionsResult.
         */
        private const val CAM_READ_WRITE = 2
        private const val VIBRATION_DURATION = 150L
        /**
         * The list is stored only when non-null, and no stored list means no inclusion filter.
         */
        fun display(list: List<PickerData>?, item: Item?, locationShowBoolean : Boolean? = false, fragmentManager: FragmentManager, dismissListener: DismissListener): DialogFragment {
            val dialog = LocationPickerDialogFragment()

            val bundle = Bundle()
            bundle.putSerializable("item", item)
            bundle.putSerializable("locationShowBoolean", locationShowBoolean)
            if(list != null){
                // Copied into an ArrayList because putSerializable needs a Serializable, and the
                // List interface is not one.
                bundle.putSerializable("list", ArrayList(list))
            }
            dialog.arguments = bundle
            // The listener lives on the instance, not in the bundle, so a re-created dialog lacks
            // it.
            dialog.dismissListener = dismissListener
            dialog.show(fragmentManager, TAG_RECYCLER_DIALOG)

            return dialog
        }

    }


}
