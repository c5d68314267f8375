/*
 * Shows a searchable, paged list of sales orders that can be filtered by status, date range and
 * sort order, using a shared SalesOrdersViewModel. onViewCreated binds the views, and
 * onActivityCreated then wires the LiveData observers, the three spinners, the search box and
 * pull-to-refresh, all of which write into the viewmodel. The viewmodel's paged lists go to the
 * RecyclerView adapter. A tapped row returns through the viewmodel's selectedSalesOrder and opens
 * the order's show screen. Results from the show and create screens either refresh the list or
 * open the newly created order. The lock button saves the current spinner choices to preferences,
 * and the initialize methods restore them on later visits.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.HomeActivity
import com.dalmetro.boxstormmobile.PreferenceManager
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.SalesOrderEditActivity
import com.dalmetro.boxstormmobile.SalesOrderShowActivity
import com.dalmetro.boxstormmobile.SharedPreferencesSalesOrderStatus
import com.dalmetro.boxstormmobile.adapters.SalesOrderPagedListAdapter
import com.dalmetro.boxstormmobile.api.DalmetroRepository
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.api.BxNetworkState
import com.dalmetro.boxstormmobile.constants.DEBOUNCE_TIME
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.constants.DateRange
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.SalesOrderSortType
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.util.isNotNull
import com.dalmetro.boxstormmobile.viewmodels.SalesOrdersViewModel
import com.jakewharton.rxbinding3.swiperefreshlayout.refreshes
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * Display a list of sales orders.
 */
class SalesOrderFragment : BxFragment() {
    /**
     * Assigned in onCreateOptionsMenu and used by onActivityResult and onPrepareOptionsMenu, so
     * those calls depend on the menu having been created first. It is disabled while the create
     * screen is open, so that a second tap cannot launch another one.
     */
    private lateinit var salesOrderCreateNew: MenuItem
    private lateinit var orderPagedListAdapter: SalesOrderPagedListAdapter
    /**
     * Created on first use and scoped to this fragment through ViewModelProviders.of(this), so the
     * same instance is returned for this fragment across configuration changes.
     */
    private val viewmodel: SalesOrdersViewModel by lazy {
        ViewModelProviders.of(this).get(SalesOrdersViewModel::class.java)
    }


    /**
     * These views are assigned in onViewCreated, and every method that uses them relies on that
     * having run first.
     */
    private lateinit var salesOrderSwipeContainer: SwipeRefreshLayout
    private lateinit var salesOrderOrderList: RecyclerView
    private lateinit var salesOrderSearchInput: EditText
    private lateinit var salesOrderStatusFilter: Spinner
    private lateinit var salesOrderDateFilter: Spinner
    private lateinit var salesOrderSortFilter: Spinner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, the framework would not call onCreateOptionsMenu for this fragment,
        // and the create-order item would never appear.
        setHasOptionsMenu(true)
        activity?.setTitle(getString(R.string.module_name_sales_orders))
        return inflater.inflate(R.layout.fragment_sales_orders, container, false)
    }

    private val lockButtonClicked = View.OnClickListener { presentLockPopUp() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe calls mean that a layout without the lock button simply gets no listener and
        // causes no crash.
        val button = this.view?.findViewById<ImageButton>(R.id.sales_orders_lock_button)
        button?.setOnClickListener(lockButtonClicked)


        salesOrderSwipeContainer = view.findViewById(R.id.sales_orders_swipe_container)
        salesOrderOrderList = view.findViewById(R.id.sales_orders_order_list)
        salesOrderSearchInput = view.findViewById(R.id.sales_orders_search_input)
        salesOrderStatusFilter = view.findViewById(R.id.sales_orders_status_filter)
        salesOrderDateFilter = view.findViewById(R.id.sales_orders_date_filter)
        salesOrderSortFilter = view.findViewById(R.id.sales_orders_sort_filter)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // NETWORK_STATE belongs to the repository, not to this screen, so any LOADING state it
        // reports shows the refresh spinner here. Any other state hides it, which also ends a
        // pull-to-refresh.
        DalmetroRepository.NETWORK_STATE.observe(viewLifecycleOwner, Observer { networkState ->
            salesOrderSwipeContainer.isRefreshing = networkState == BxNetworkState.LOADING
        })

        // LiveData delivers values only once the view lifecycle is started, which happens after
        // this method has assigned orderPagedListAdapter further down.
        viewmodel.salesOrdersPaged.observe(viewLifecycleOwner, Observer {
            orderPagedListAdapter.submitList(it)
        })

        // Fires after a row tap reaches viewmodel.selectSalesOrder, which is the adapter callback
        // passed in below.
        viewmodel.selectedSalesOrder.observe(viewLifecycleOwner, Observer { salesOrder ->
            startShowSalesOrder(activity, salesOrder)
        })

        // The spinners, search box and refresh gesture are wired only when the host is a
        // BxActivity. Otherwise the spinners get no adapters, and the selectedItem casts are never
        // reached.
        val act: BxActivity? = activity as? BxActivity
        if (act != null) {
            initializeStatusFilter(act)
            initializeDateFilter(act)
            initializeSortFilter(act)

            // Runs after the initialize methods have applied the saved or dashboard selections, so
            // the viewmodel starts with the same filters the spinners show. The casts depend on
            // the spinner adapters holding Strings.
            viewmodel.searchStatus = salesOrderStatusFilter.selectedItem as String
            viewmodel.searchSort = salesOrderSortFilter.selectedItem as String
            viewmodel.searchDate = salesOrderDateFilter.selectedItem as String

            // skipInitialValue avoids a search on the empty starting text. debounce waits for
            // DEBOUNCE_TIME ms of no typing and emits off the main thread, hence observeOn before
            // touching the viewmodel.
            salesOrderSearchInput.textChanges()
                    .skipInitialValue()
                    .debounce(DEBOUNCE_TIME, TimeUnit.MILLISECONDS)
                    .map { text -> text.toString() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { text -> viewmodel.searchText = text }

            // Pull-to-refresh only invalidates the data source. The spinner is turned off later by
            // the network-state observer once loading ends.
            salesOrderSwipeContainer.refreshes().subscribe { viewmodel.invalidateDataSource() }
        }

        // Each row tap is passed straight to the viewmodel, which then drives the
        // selectedSalesOrder observer above.
        orderPagedListAdapter = SalesOrderPagedListAdapter(viewmodel::selectSalesOrder)

        salesOrderOrderList.layoutManager = LinearLayoutManager(activity)
        salesOrderOrderList.itemAnimator = DefaultItemAnimator()
        salesOrderOrderList.adapter = orderPagedListAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Re-enables the create item after returning from any activity this fragment started,
        // whatever the result code.
        salesOrderCreateNew.isEnabled = true
        // The shown order may have been edited or deleted.
        if (requestCode == IntentCode.SHOW_SALES_ORDER) viewmodel.invalidateDataSource()
        if (resultCode == Activity.RESULT_OK) {
            // CREATE_SALES_ORDER is the request code used when creating a new sales order
            if (requestCode == IntentCode.CREATE_SALES_ORDER) {
                // The edit screen is expected to return the saved order under the same
                // "SALES_ORDER" key used to launch it. If the extra is missing or is not a
                // SalesOrder, nothing is opened.
                val salesOrder: SalesOrder? = data?.extras?.getSerializable("SALES_ORDER") as? SalesOrder
                if (salesOrder.isNotNull()) {
                    // Opening the new order's show screen means that closing it comes back with
                    // SHOW_SALES_ORDER, which refreshes the list.
                    startShowSalesOrder(context, salesOrder!!)
                }
            }
        } else {
            // Only results that are not OK are forwarded to the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sales_order, menu)

        salesOrderCreateNew = menu.findItem(R.id.action_new_sales_order)
    }

    /**
     * Forces the create item to be visible and enabled each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        salesOrderCreateNew.isVisible = true
        salesOrderCreateNew.isEnabled = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Matches against the stored item's id, which is the same as
            // R.id.action_new_sales_order, because onCreateOptionsMenu looked the item up by that
            // id.
            salesOrderCreateNew.itemId -> {
                salesOrderCreateNew.isEnabled = false
                startCreateNewSalesOrder(context)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).setActiveNavItem(Module.SALES_ORDERS)
    }

    private fun initializeStatusFilter(act: BxActivity) {
        // Position 0 is "All" and position 1 is "Unfulfilled", followed by the SalesOrderStatus
        // values in stringValues() order.
        val statusList: MutableList<String> = arrayListOf("All", "Unfulfilled")
        statusList.addAll(SalesOrderStatus.stringValues())

        val statusListAdapter = ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, statusList)
        salesOrderStatusFilter.adapter = statusListAdapter
        statusListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val savedStatus = PreferenceManager(context!!).salesOrderStatusOption

        // The saved preference is matched to a list entry by its toString() text.
        var statusLoc = statusListAdapter.getPosition(savedStatus.toString())

        // A filter handed over from the dashboard overrides the saved preference just once. Both
        // the flag and the filter are then cleared, so the next visit falls back to the saved
        // preference.
        if ((activity as HomeActivity).homeModel.comingFromDashboard == true) {
            (activity as HomeActivity).homeModel.comingFromDashboard = false
            statusLoc = statusListAdapter.getPosition((activity as HomeActivity).homeModel.soStatusFilter)
            (activity as HomeActivity).homeModel.soStatusFilter = null
        }

        salesOrderStatusFilter.setSelection(statusLoc)

        // skip(2) drops two events: the current position that itemSelections emits on
        // subscription, and the callback the spinner fires for the selection set above. Only later
        // user choices then reach the viewmodel, which onActivityCreated has already seeded.
        salesOrderStatusFilter.itemSelections()
                .skip(2)
                .map { itemIndex -> statusList[itemIndex] }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { filter -> viewmodel.searchStatus = filter }

    }

    /**
     * Follows the same pattern as the status filter, but without the dashboard override. The list
     * is exactly DateRange.stringValues(), so the mapped index lines up with the adapter position.
     */
    private fun initializeDateFilter(act: BxActivity) {
        val dateFilterList: MutableList<String> = mutableListOf()
        dateFilterList.addAll(DateRange.stringValues())
        val dateListAdapter = ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, dateFilterList)
        val dateSelected = dateListAdapter.getPosition(PreferenceManager(context!!).salesOrderDateOption.toString())
        salesOrderDateFilter.adapter = dateListAdapter
        salesOrderDateFilter.setSelection(dateSelected)
        dateListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        salesOrderDateFilter.itemSelections()
                .skip(2)
                .map { itemIndex -> dateFilterList[itemIndex] }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { filter -> viewmodel.searchDate = filter }
    }

    /**
     * Follows the same pattern for sort order. Each spinner position maps back through sortList to
     * the String that becomes viewmodel.searchSort.
     */
    private fun initializeSortFilter(act: BxActivity) {
        val sortList: MutableList<String> = mutableListOf()
        sortList.addAll(SalesOrderSortType.stringValues())
        val sortFilterListAdapter = ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, sortList)
        sortFilterListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val sortSelected = sortFilterListAdapter.getPosition(PreferenceManager(context!!).salesOrderSortOption.toString())
        salesOrderSortFilter.adapter = sortFilterListAdapter
        salesOrderSortFilter.setSelection(sortSelected)

        salesOrderSortFilter.itemSelections()
                .skip(2)
                .map { itemIndex -> sortList[itemIndex] }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { filter -> viewmodel.searchSort = filter }
    }

    /**
     * Opens the edit screen with a freshly constructed SalesOrder and IS_NEW set to true.
     * onActivityResult relies on CREATE_SALES_ORDER to recognise the reply.
     */
    private fun startCreateNewSalesOrder(ctx: Context?) {
        val intent = Intent(ctx, SalesOrderEditActivity::class.java)
        intent.putExtra("SALES_ORDER", SalesOrder() as Serializable)
        intent.putExtra("IS_NEW", true)
        // CREATE_SALES_ORDER must match the request code checked in onActivityResult.
        startActivityForResult(intent, IntentCode.CREATE_SALES_ORDER)
    }

    /**
     * Uses the SHOW_SALES_ORDER request code, so onActivityResult refreshes the list once the show
     * screen closes, whatever result it returns.
     */
    private fun startShowSalesOrder(ctx: Context?, salesOrder: SalesOrder) {
        val intent = Intent(ctx, SalesOrderShowActivity::class.java)
        intent.putExtra("SALES_ORDER", salesOrder as Serializable)
        startActivityForResult(intent, IntentCode.SHOW_SALES_ORDER)
    }

    /**
     * After confirmation, the current status, sort and date spinner selections are saved as
     * defaults, which the three initialize methods read the next time the fragment is built.
     */
    private fun presentLockPopUp() {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.lock_defaults_label)
        builder.setMessage(R.string.lock_sort_and_filter_text)

        builder.setPositiveButton(R.string.generic_simple_confirmation) { _, _ ->

            val context = builder.context

            val status = salesOrderStatusFilter.selectedItem as String
            // Each selected label is converted back to its preference type through that type's
            // fromString. A new PreferenceManager is built over the dialog's context for each of
            // the three writes.
            PreferenceManager(context).salesOrderStatusOption = SharedPreferencesSalesOrderStatus.fromString(status)

            val sort = salesOrderSortFilter.selectedItem as String
            PreferenceManager(context).salesOrderSortOption = SalesOrderSortType.fromString(sort)

            val date = salesOrderDateFilter.selectedItem as String
            PreferenceManager(context).salesOrderDateOption = DateRange.fromString(date)
        }

        // The cancel button has an empty handler, so it only closes the dialog and leaves the
        // saved defaults unchanged.
        builder.setNegativeButton(R.string.generic_simple_cancel) { _, _ -> }

        val dialog = builder.create()
        dialog.show()
    }
}
