/*
 * Lists global users in a pull-to-refresh list and narrows it as the search box changes, loading
 * page 1 with up to LOAD_COUNT users sorted by full name. fetchUsers and the debounced search
 * stream both call getGlobalUsers with the current search text in all four filter slots. They
 * share the fetchingUsers flag and the refresh spinner. A row click delivers an AuthResponse to
 * onClickCallback, which stores that user as the executor in preferences. fetchCompany then saves
 * the company and, after a confirmation dialog, starts HomeActivity and finishes the current
 * activity.
 */
package com.dalmetro.boxstormmobile.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.HomeActivity
import com.dalmetro.boxstormmobile.PreferenceManager
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.adapters.GlobalUsersAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.APIError
import com.dalmetro.boxstormmobile.dalmetro_objects.AuthResponse
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.UserGlobal
import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.network.PendingUpdateInterceptorHelper
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.isNotNull
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

class GlobalUsersFragment : BxFragment() {

    /**
     * Set in onViewCreated and again in onResume; the search stream, fetchUsers and fetchCompany
     * do nothing while it is null.
     */
    private var bxActivity: BxActivity? = null
    /**
     * Blocks a second fetchUsers while a load is running; both load paths set it and clear it when
     * they finish.
     */
    private var fetchingUsers = false
    private lateinit var userListAdapter: GlobalUsersAdapter
    val gson = Gson()
    lateinit var preferences: PreferenceManager
    /**
     * Filled in onClickCallback before fetchCompany runs, so the confirmation dialog can name the
     * chosen user.
     */
    var executorFullName = ""

    companion object {
        private const val LOAD_COUNT: Int = 100 //Load 100 users every call
        /**
         * Milliseconds the search text must stay unchanged before a request goes out.
         */
        private const val SEARCH_DEBOUNCE: Long = 500
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        activity?.setTitle(getString(R.string.module_name_global_users))
        return inflater.inflate(R.layout.fragment_customers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before initializeSearchInput, which only subscribes when bxActivity is
        // non-null.
        bxActivity = activity as? BxActivity
        preferences = PreferenceManager(context!!)
        val searchInput = view.findViewById<EditText>(R.id.customers_search_input)
        initializeSearchInput(searchInput)

        val customerList = view.findViewById<RecyclerView>(R.id.customers_customer_list)
        customerList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        // The adapter gets onClickCallback, so a clicked row's login result comes back to this
        // fragment.
        userListAdapter = GlobalUsersAdapter(activity as BxActivity, onClickCallback)
        view.findViewById<RecyclerView>(R.id.customers_customer_list).adapter = userListAdapter
        view.findViewById<RecyclerView>(R.id.customers_customer_list).itemAnimator = DefaultItemAnimator()
        view.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container).setOnRefreshListener {
            // A refresh is ignored while the adapter reports loading; otherwise the list is
            // emptied and page 1 is loaded again.
            if (!userListAdapter.isLoading()) {
                userListAdapter.clear()
                fetchUsers()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // This cast, and the HomeActivity cast below, throw if the host is another activity type,
        // unlike the safe cast in onViewCreated.
        bxActivity = activity as BxActivity

        (activity as HomeActivity).setActiveNavItem(Module.GLOBAL_USERS)

        // fetchUsers appends to the adapter, so without this clear each resume would add page 1 a
        // second time.
        userListAdapter.clear()
        fetchUsers()
    }

    /**
     * A null response or body is ignored, and failures are only printed.
     */
    private val onClickCallback = object : Callback<AuthResponse> {
        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>?) {
            val authResponse = response?.body()
            if (authResponse != null) {
                val apiToken = authResponse.apitoken
                executorFullName = authResponse.user.fullName
                val userJson = gson.toJson(authResponse.user)
                val userNameJson = gson.toJson(authResponse.user.email)
                // Marks the session as acting for the chosen user rather than as the executor
                // itself.
                preferences.isExecutor = false
                preferences.isExecutorUser = true
                preferences.executorUser = userJson
                preferences.executorUsername = userNameJson
                preferences.apiToken = apiToken

                fetchCompany()
            }
        }

        override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun fetchCompany() {
        val act = bxActivity
        // The first lambda turns off PendingUpdateInterceptorHelper.showToast and the second turns
        // it back on; the third handles the company, and the fourth handles an APIError.
        act?.execute(act.api.getCompany(),
                {
                    PendingUpdateInterceptorHelper.showToast = false
                },
                {
                    PendingUpdateInterceptorHelper.showToast = true
                },
                { company: CompanyTenant ->
                    val home = Intent(act, HomeActivity::class.java)
                    val companyJson = gson.toJson(company)
                    preferences.executorCompany = companyJson

                    val dialog = AlertDialog.Builder(activity)
                    // Not cancelable, so the only way out of the dialog is confirming, which
                    // starts HomeActivity and finishes this activity.
                    dialog.setCancelable(false)
                    dialog.setTitle(R.string.executor_confirmation)
                    dialog.setMessage(dialog.context.getString(R.string.executor_warning, company.name, executorFullName))
                    dialog.setPositiveButton(R.string.generic_simple_confirmation) { _: DialogInterface?, _: Int ->
                        act.startActivity(home)
                        act.finish()
                    }
                    dialog.create().show()
                },
                { error: APIError? ->
                    if (error.isNotNull()) {
                        val accountExpiredErrorMessage = act.getString(R.string.account_expired_api)
                        // The snackbar appears only when the code is 405 and the message equals
                        // the account_expired_api string; any other error is dropped here.
                        if (error!!.errorCodeValue == 405 && error.errorMessage == accountExpiredErrorMessage) {
                            val mainView = act.findViewById<View>(R.id.content_frame)
                            // The snackbar action opens a fixed web page through ACTION_VIEW.
                            act.makeSnackbar(mainView, accountExpiredErrorMessage, {
                                val url = "https://app.example/"
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                act.startActivity(intent)
                            })
                        }
                    }
                })
    }

    /**
     * textChanges also emits the text present at subscription, so an empty query runs once after
     * the debounce even before the user types.
     */
    private fun initializeSearchInput(searchInput: EditText) {
        // Call the API only after typing pauses.
        bxActivity?.let { act ->
            searchInput.textChanges()
                .map { charSequence -> charSequence.toString() }
                .debounce(SEARCH_DEBOUNCE, TimeUnit.MILLISECONDS)
                // A newer search drops the reply of an older one still running.
                .switchMap { text ->
                    fetchingUsers = true
                    // The debounce hands items on a background scheduler, so the spinner update
                    // has to be posted to the UI thread.
                    act.runOnUiThread {
                        act.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container)?.isRefreshing = true
                    }
                    // Always page 1; the same text fills all four filter arguments.
                    return@switchMap act.api.getGlobalUsers(1, LOAD_COUNT, true, text, text, text, text)
                        .subscribeOn(Schedulers.io())
                }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        // The box is cleared, then retry(1) subscribes the whole chain once more;
                        // a second error reaches the error handler below.
                        searchInput.text.clear()
                    }
                    .retry(1)
                    .subscribe({ (list) ->
                        fetchingUsers = false
                        act.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container)?.isRefreshing = false
                        // Each search result replaces the list instead of being appended to it.
                        userListAdapter.clear()
                        if (list != null)
                            // compareValues puts null names first: "Bo", null, "Al" sorts to null,
                            // "Al", "Bo".
                            for (item in list.sortedWith { o1, o2 -> compareValues(o1.fullName, o2.fullName)}) {
                                userListAdapter.add(item)
                            }
                    }) { e: Throwable ->
                        fetchingUsers= false
                        act.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container)?.isRefreshing = false
                        val errorText = act.getString(R.string.error_fetch_global_users)
                        ToastUtil.showShort(context, errorText)
                        e.printStackTrace()
                    }
        }
    }

    private fun fetchUsers() {
        if (fetchingUsers) {
            return
        }
        fetchingUsers = true
        val act = bxActivity
        // The search text is read from the view on each call, so a refresh keeps the current
        // filter.
        act?.api
            ?.getGlobalUsers(1, LOAD_COUNT, true,
               act.findViewById<EditText>(R.id.customers_search_input).text.toString(),
                act.findViewById<EditText>(R.id.customers_search_input).text.toString(),
                act.findViewById<EditText>(R.id.customers_search_input).text.toString(),
                act.findViewById<EditText>(R.id.customers_search_input).text.toString())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.doOnTerminate {
                // doOnTerminate runs after both success and error, so the flag and the spinner are
                // always reset here.
                fetchingUsers = false
                act.findViewById<SwipeRefreshLayout>(R.id.customers_refresh_container)?.isRefreshing = false
            }
            ?.subscribe({ (list) ->
                if (list != null) {
                    val sortedList = list.sortedWith { o1, o2 -> compareValues(o1.fullName, o2.fullName)}.toTypedArray()
                    // The sorted page is appended to the adapter, and every caller clears the
                    // adapter first.
                    userListAdapter.add(sortedList)
                }
            }) { e: Throwable -> e.printStackTrace() }
    }
}
