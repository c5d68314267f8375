/*
 * Shows a searchable, pull-to-refresh list of vendors loaded through the host activity's API, and
 * opens screens to create and show a vendor. Search text is debounced and each query replaces the
 * list. Resume and swipe-refresh instead clear the adapter and call fetchVendors, which reads the
 * current search text. The fetchingVendors flag is shared by both paths so overlapping
 * fetchVendors calls are skipped. _activity must be set in onViewCreated before
 * initializeSearchInput runs, because the search stream is only wired when it is non-null.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.HomeActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.VendorEditActivity
import com.dalmetro.boxstormmobile.VendorShowActivity
import com.dalmetro.boxstormmobile.adapters.VendorAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VendorFragment : BxFragment() {
    /**
     * Set while a request is in flight. fetchVendors returns early while it is true. The search
     * stream and fetchVendors each clear it when their request ends.
     */
    private var fetchingVendors: Boolean = false
    /**
     * Both getVendors calls ask for page 1 with this size, and no further pages are requested
     * here.
     */
    private val LOAD_COUNT: Int = 100
    /**
     * Milliseconds the search text must stay unchanged before a query is sent; typing "acme"
     * quickly sends one request about 500 ms after the last key.
     */
    private val SEARCH_DEBOUNCE: Long = 500

    /**
     * Host cached as BxActivity, or null when the host is not one; in that case search and
     * fetching do nothing.
     */
    private var _activity: BxActivity? = null
    private lateinit var vendorListAdapter: VendorAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Required so the options-menu callbacks below are called for this fragment.
        this.setHasOptionsMenu(true)
        getActivity()?.setTitle(getString(R.string.module_name_vendors))

        return inflater.inflate(R.layout.fragment_vendors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before initializeSearchInput, which reads this field; swapping the two lines
        // would leave search unwired.
        this._activity = getActivity() as? BxActivity

        val searchInput: EditText = view.findViewById(R.id.vendors_search_input)
        initializeSearchInput(searchInput)

        val vendorListView: RecyclerView = view.findViewById(R.id.vendors_vendor_list)
        vendorListView.layoutManager = LinearLayoutManager(getActivity())
        // onClickCallback, whose onResponse opens the show screen for the returned vendor, is
        // passed to the adapter.
        vendorListAdapter = VendorAdapter((getActivity()!! as BxActivity), onClickCallback)
        view.findViewById<RecyclerView>(R.id.vendors_vendor_list).adapter = vendorListAdapter
        view.findViewById<RecyclerView>(R.id.vendors_vendor_list).itemAnimator = DefaultItemAnimator()

        // Skipped while the adapter reports it is loading; otherwise the list is emptied first, so
        // the vendors fetched next are not appended to the old ones.
        view.findViewById<SwipeRefreshLayout>(R.id.vendors_refresh_container).setOnRefreshListener {
            if (!vendorListAdapter.isLoading) {
                vendorListAdapter.clear()
                fetchVendors()
            }
        }
    }

    /**
     * Only RESULT_OK is handled here; other result codes go to the superclass unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // CREATE_VENDOR is the request code used to open the editor for a new vendor. A
                    // saved vendor then opens the show screen with request code 800.
                    IntentCode.CREATE_VENDOR -> {
                        val vendor: Vendor? = data?.extras?.getSerializable("VENDOR") as Vendor?

                        if (vendor != null) {
                            val showActivityIntent = Intent(context, VendorShowActivity::class.java)
                            showActivityIntent.putExtra("VENDOR", vendor as Serializable)

                            startActivityForResult(showActivityIntent, 800)
                        }
                    }
                    else -> {
                        Log.e("VendorFragment", "Unknown return from activity")
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.vendor_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The new-vendor item is made visible and enabled each time the menu is prepared.
        menu.findItem(R.id.new_vendor)?.isVisible = true
        menu.findItem(R.id.new_vendor)?.isEnabled = true

        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.new_vendor -> {
                // A blank Vendor goes to the editor, with CREATE_VENDOR both as an extra and as
                // the request code, so onActivityResult can match the reply.
                val vendor: Vendor = Vendor()

                val editActivityIntent = Intent(getActivity(), VendorEditActivity::class.java)
                editActivityIntent.putExtra("VENDOR", vendor as Serializable)
                editActivityIntent.putExtra("INTENT_CODE", IntentCode.CREATE_VENDOR)
                startActivityForResult(editActivityIntent, IntentCode.CREATE_VENDOR)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        // Returning true marks the new-vendor item as handled.
        return true
    }

    override fun onResume() {
        super.onResume()

        // Both casts lack "?", so they require the host to be a HomeActivity and throw for any
        // other host.
        this._activity = getActivity() as BxActivity

        val activity: HomeActivity = getActivity() as HomeActivity
        activity.setActiveNavItem(Module.VENDORS)

        // Every resume reloads the first page from scratch, clearing the list so fetched vendors
        // are not added twice.
        vendorListAdapter.clear()

        // Fetch first page of vendors
        fetchVendors()
    }

    /**
     * RxBinding's textChanges also emits the current text on subscribe, so a search for the
     * initial text runs about 500 ms after setup.
     */
    private fun initializeSearchInput(searchInput: EditText) {
        val activity: BxActivity? = this._activity

        if (activity != null) {
            searchInput.textChanges()
                .map { t -> t.toString() }
                .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
                // A newer search drops the reply of an older one still running.
                .switchMap { queryString ->
                    fetchingVendors = true

                    // The switchMap body may run off the main thread, so the spinner is started
                    // through runOnUiThread.
                    activity.runOnUiThread {
                        val container: SwipeRefreshLayout? = activity.findViewById(R.id.vendors_refresh_container)
                        container?.setRefreshing(true)
                    }

                    // The request runs on the io scheduler, and observeOn below returns results to
                    // the main thread for view updates.
                    activity.api.getVendors(1, LOAD_COUNT, "dateLastModified", true, queryString).subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // On an error the box is cleared, and retry(1) resubscribes the whole chain
                    // once. A second error reaches the error handler below, which ends the stream,
                    // so later typing sends no request.
                    searchInput.text.clear()
                }
                .retry(1)
                .subscribe(
                    {
                        result -> run {
                        fetchingVendors = false

                        val container: SwipeRefreshLayout? = activity.findViewById(R.id.vendors_refresh_container)
                        container?.setRefreshing(false)

                        // Each search result replaces the list instead of appending to it.
                        vendorListAdapter.clear()

                        val vendorList: Array<Vendor>? = result.list

                        // A null list leaves the list empty after the clear above.
                        if (vendorList == null) {
                            return@subscribe
                        }

                        // Sort vendor list
                        val sortedVendorList: List<Vendor> = vendorList.sortedWith(Comparator { a, b -> compareValues(a.displayName, b.displayName) })

                        // The vendors are sorted by displayName using compareValues, which puts
                        // null names first; names null, "Beta", "Acme" end up as null, "Acme",
                        // "Beta". Here items are added one at a time, while fetchVendors adds the
                        // whole array in one call.
                        for (vendor in sortedVendorList) {
                            vendorListAdapter.add(vendor)
                        }
                    }
                },
                {
                    error -> run {
                    fetchingVendors = false

                    val container: SwipeRefreshLayout? = activity.findViewById(R.id.vendors_refresh_container)
                    container?.setRefreshing(false)

                    // Search failures show a toast, while fetchVendors only prints the error.
                    ToastUtil.showShort(getContext(), activity.getString(R.string.error_fetch_vendors))
                    error.printStackTrace()
                }
            })
        }
    }

    /**
     * Loads page 1 for the current search text and appends it to the adapter. Callers clear the
     * adapter first.
     */
    private fun fetchVendors() {
        if (fetchingVendors) {
            return
        }

        // Set before the request starts, so another call made during the request returns at the
        // check above.
        fetchingVendors = true

        val activity: BxActivity? = this._activity
        if (activity != null) {
            // The query uses the text currently in the search box, so a refresh keeps the active
            // filter.
            activity.api
                .getVendors(1, LOAD_COUNT, "dateLastModified", true, activity.findViewById<EditText>(R.id.vendors_search_input).text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // doOnTerminate runs on both success and error, so the flag is released and
                    // the spinner stopped either way.
                    fetchingVendors = false
                    val container: SwipeRefreshLayout? = activity.findViewById(R.id.vendors_refresh_container)
                    container?.setRefreshing(false)
                }
                .subscribe({ vendorListTransformer: ListTransformer<Vendor> ->
                    run {
                        val vendorList: Array<Vendor>? = vendorListTransformer.list

                        if (vendorList == null) {
                            // A null list leaves the adapter as it was.
                            return@subscribe
                        }

                        // Sort vendor list
                        val sortedVendorList: List<Vendor> = vendorList.sortedWith(Comparator { a, b -> compareValues(a.displayName, b.displayName) })

                        vendorListAdapter.add(sortedVendorList.toTypedArray())
                    }
                },
                 {
                    error -> run {
                        error.printStackTrace()
                    }
                })
        }
    }

    /**
     * A Retrofit Callback given to the adapter. On a response it stops the spinner and opens the
     * show screen with the response body under "VENDOR", using request code 800. The "!!" makes it
     * throw when the fragment has no view at that moment, and a null body is passed on as a null
     * extra.
     */
    private val onClickCallback = object : Callback<Vendor> {
        override fun onResponse(call: Call<Vendor>, response: Response<Vendor>?) {
            // Disable refreshing animation
            view?.findViewById<SwipeRefreshLayout>(R.id.vendors_refresh_container)!!.setRefreshing(false)

            val vendor: Vendor? = response?.body()
            val showActivityIntent = Intent(context, VendorShowActivity::class.java)
            showActivityIntent.putExtra("VENDOR", vendor as Serializable?)

            startActivityForResult(showActivityIntent, 800)
        }

        override fun onFailure(call: Call<Vendor>?, t: Throwable) {
            // Failures are only printed: no message is shown and the spinner is left as it was.
            t.printStackTrace()
        }
    }
}
