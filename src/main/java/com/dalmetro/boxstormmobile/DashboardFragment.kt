/*
 * Shows a dashboard of reorder, open sales order and open purchase order counts, fetched through
 * the host activity's api. Three requests start together, and each callback stores its result in
 * its own field and rebuilds the whole list. Whatever stats have arrived so far are shown, so
 * sections appear as responses come in. Tapping a reorder row looks up the location by name,
 * fetches its reorder items and opens a list screen with them. Tapping a sales order row sets a
 * filter on the home model and switches modules.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.adapters.StatAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderItem
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.PurchaseOrderStats
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.ReorderStats
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.SalesOrderStats
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.Stat
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.StatRowType
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.PurchaseOrderStatus
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus

class DashboardFragment : BxFragment() {
    /**
     * Each of the three stats fields stays null until its first response arrives, and
     * populateListView skips the section of any that is still null.
     */
    private var reorderStats: ReorderStats? = null
    private var purchaseOrderStats: PurchaseOrderStats? = null
    private var salesOrderStats: SalesOrderStats? = null
    /**
     * Set in onActivityCreated. Until then, initDashboardStats and the reorder lookups do nothing
     * because of their let blocks.
     */
    private var _activity: BxActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        setHasOptionsMenu(true)

        activity?.setTitle(getString(R.string.module_name_dashboard))

        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // This must run before onStart, since initDashboardStats reads _activity to make its
        // requests.
        _activity = activity as BxActivity

        // Set up refresh logic
        val refreshLayout =
            view?.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container)
        refreshLayout?.setOnRefreshListener {
            // A swipe re-requests all three stats. The old values stay in their fields until each
            // reply replaces them, so the list can mix old and new sections for a moment.
            initDashboardStats()
        }
    }

    override fun onStart() {

        super.onStart()

        // Runs each time the fragment becomes visible again, so returning from the reorder list
        // also refreshes the counts.
        initDashboardStats()
    }

    override fun onResume() {
        super.onResume()

        // Select the correct nav item and stop the refreshing
        (activity as HomeActivity).setActiveNavItem(Module.DASHBOARD)

        val refreshLayout =
            view!!.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container)
        // This only clears a spinner left on by a swipe or a reorder lookup. Requests from onStart
        // may still be pending here.
        refreshLayout.isRefreshing = false
    }

    /**
     * The three calls are not chained, and their callbacks may run in any order. Each one calls
     * populateListView on its own.
     */
    private fun initDashboardStats() {

        _activity?.let{ act ->

            // Now populate the stats
            act.execute(act.api.getReorderStats()) {
                reorderStats = it
                populateListView()
            }

            act.execute(act.api.getPurchaseOrderStats()) {
                purchaseOrderStats = it
                populateListView()
            }

            act.execute(act.api.getSalesOrderStats()) {
                salesOrderStats = it
                populateListView()
            }
        }
    }

    private fun populateListView() {

        // The list is rebuilt from scratch on every call, and sections always follow a fixed
        // order: reorder, sales, then purchase, whatever order the replies arrive in. For example,
        // two reorder locations with all stats loaded give 4 + 5 + 4 = 13 rows.
        val stats: ArrayList<Stat> = arrayListOf()

        reorderStats?.let {
            // Header rows carry a count of 0 and get no handler. The GROUP_TOTAL row has no label.
            stats += Stat(StatRowType.HEADER, "ITEMS TO REORDER", 0)
            stats += Stat(StatRowType.GROUP_TOTAL, null, reorderStats?.totalReorderCount ?: 0)

            // A null reorderCounts list yields only the header and total rows.
            for (reorderCount in reorderStats?.reorderCounts ?: arrayListOf()) {
                val stat = Stat(
                    StatRowType.ROW,
                    reorderCount.locationName,
                    reorderCount.reorderCount
                )
                stat.handler = buildReorderHandler(
                    reorderCount.locationName,
                    reorderCount.reorderCount
                )
                stats += stat
            }
        }

        salesOrderStats?.let {
            stats += Stat(StatRowType.HEADER, "OPEN SALES ORDERS", 0)
            stats += Stat(StatRowType.GROUP_TOTAL, null, salesOrderStats?.allOpenStatusCount ?: 0)

            val soAccepted =
                Stat(StatRowType.ROW, SalesOrderStatus.ACCEPTED.value, salesOrderStats?.acceptedStatusCount ?: 0)
            soAccepted.handler = buildSOHandler(SalesOrderStatus.ACCEPTED)
            stats += soAccepted

            val soPartial =
                Stat(StatRowType.ROW, SalesOrderStatus.PARTIAL.value, salesOrderStats?.partialStatusCount ?: 0)
            soPartial.handler = buildSOHandler(SalesOrderStatus.PARTIAL)
            stats += soPartial

            val soQuote =
                Stat(StatRowType.ROW, SalesOrderStatus.QUOTE.value, salesOrderStats?.quoteStatusCount ?: 0)
            soQuote.handler = buildSOHandler(SalesOrderStatus.QUOTE)
            stats += soQuote
        }

        purchaseOrderStats?.let {
            stats += Stat(StatRowType.HEADER, "OPEN PURCHASE ORDERS", 0)
            stats += Stat(
                StatRowType.GROUP_TOTAL,
                null,
                purchaseOrderStats?.allOpenStatusCount ?: 0
            )

            val poOpen =
                Stat(StatRowType.ROW, PurchaseOrderStatus.OPEN.value, purchaseOrderStats?.openStatusCount ?: 0)
            poOpen.handler = buildPOHandler(PurchaseOrderStatus.OPEN)
            stats += poOpen

            val poPartial =
                Stat(StatRowType.ROW, PurchaseOrderStatus.PARTIAL.value, purchaseOrderStats?.partialStatusCount ?: 0)
            poPartial.handler = buildPOHandler(PurchaseOrderStatus.PARTIAL)
            stats += poPartial
        }

        // Show populated stats
        view?.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container)?.isRefreshing = false
        // A new StatAdapter replaces the old one each time, rather than updating it.
        _activity?.applicationContext?.let{
            val dashboardList = view?.findViewById<ListView>(R.id.dashboard_list_view)
            dashboardList?.adapter = StatAdapter(it, stats)
        }
    }

    /**
     * Location and count are captured when the list is built, so a click uses the values shown at
     * that moment.
     */
    private fun buildReorderHandler(location: String, count: Int) : View.OnClickListener {

        return View.OnClickListener {
            // Rows with no items to reorder do nothing when tapped. Taps are also ignored while
            // the spinner is on, so a lookup already running is not started twice.
            if (count > 0 &&
                ! view!!.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container)
                    .isRefreshing) {
                getReorderStats(location)
            }
        }
    }

    private fun buildSOHandler(status: SalesOrderStatus) : View.OnClickListener {

        return View.OnClickListener {
            // This needs the host to be a HomeActivity. comingFromDashboard lets the sales order
            // module know the filter came from here.
            val homeActivity = activity as HomeActivity
            homeActivity.homeModel.soStatusFilter = status.value
            homeActivity.homeModel.comingFromDashboard = true
            homeActivity.selectNavItem(Module.SALES_ORDERS, false)
        }
    }

    private fun buildPOHandler(status: PurchaseOrderStatus) : View.OnClickListener {

        return View.OnClickListener {
            Log.w("DashboardFragment", "${status.value} clicked")
        }
    }

    private fun getReorderStats(locationName: String) {

        // The spinner is turned on for the whole lookup. It is cleared in the no-location branch
        // below, or by onResume after the list screen returns.
        view!!.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container).isRefreshing = true
        _activity?.let{ act ->

            act.execute(act.api.getLocationByName(locationName)) {
                // Only the first location returned for the name is used. With none, as after a
                // rename, the spinner stops and nothing opens.
                it.list?.firstOrNull()?.let { location -> getReorderItemsForLocation(location) }
                    ?: run { view?.findViewById<SwipeRefreshLayout>(R.id.dashboard_refresh_container)?.isRefreshing = false }
            }
        }
    }

    private fun getReorderItemsForLocation(location: Location?) {

        _activity?.let{ act ->

            act.execute(act.api.getReorderItemsForLocation(location?.id)) {
                launchListActivity(location, it)
            }
        }
    }

    private fun launchListActivity(location: Location?, reorderItems: ArrayList<ReorderItem>?) {
        val intent = Intent(context, ReorderItemsActivity::class.java)
        // These two keys are the only link to the activity that gets opened. The items are sent as
        // an array, or as null when the reply list is null.
        intent.putExtra("LOCATION", location)
        intent.putExtra("REORDER_ITEMS", reorderItems?.toTypedArray())
        startActivity(intent)
    }
}
