/*
 * Base activity that subclasses use to run Retrofit calls, show a shared pull-to-refresh spinner
 * while they run, and build simple text, spinner and snackbar listeners. Each `execute` overload
 * adds its call to `calls`, turns the spinner on, and enqueues the call. On completion it removes
 * the call and turns the spinner off only once no calls remain. `onPause` cancels and forgets
 * every pending call, and `onDestroy` disposes the Rx subscriptions. The spinner only shows if a
 * subclass assigns `refreshLayout`.
 */
package com.dalmetro.boxstormmobile.api

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.DalmetroApplication
import com.dalmetro.boxstormmobile.LoginActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.APIError
import com.dalmetro.boxstormmobile.util.GsonUtil
import com.google.android.material.snackbar.Snackbar
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class BxActivity : AppCompatActivity() {
    /**
     * In-flight calls, so the spinner stays on while any remain and `onPause` can cancel them.
     */
    private val calls = ArrayList<Call<*>>()
    val disposables = CompositeDisposable()
    /**
     * Computed on every access, so no service instance is held by the activity.
     */
    val api: DalmetroAPIService get() = DalmetroAPI.getAPI(this)

    /**
     * While null, `startLoading` and `finishLoading` have no visible effect.
     */
    var refreshLayout: SwipeRefreshLayout? = null

    fun makeTextWatcher(handler: (String) -> Unit): TextWatcher =
        object : TextWatcher {
            // Fires on every keystroke with the whole current text, trimmed of surrounding
            // whitespace.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) =
                handler(text.toString().trim())
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        }

    /**
     * The snackbar stays until its action is tapped; the tap runs the optional handler and then
     * dismisses it.
     */
    fun makeSnackbar(view: View, message: String, handler: (() -> Unit)? = null) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(getString(R.string.generic_simple_confirmation)) {
            handler?.invoke()
            snackbar.dismiss()
        }.show()
    }

    fun makeSpinnerWatcher(handler: (String) -> Unit): AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }
            // The handler gets the selected adapter item's `toString()`, so the adapter items'
            // string form is what callers compare against.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                handler((parent?.getItemAtPosition(position)).toString())
        }

    fun makeSpinnerWatcherIndex(handler: (Int) -> Unit): AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) =
                handler(index)
        }

    /**
     * `unlockUI` gets true only for a successful HTTP status and false otherwise. `onFailure` runs
     * only for HTTP error responses; network failures just print the stack trace. A successful
     * response with a null body unlocks the UI without calling `onSuccess`.
     */
    fun <T> execute(call: Call<T>, lockUI: () -> Unit, unlockUI: (Boolean) -> Unit, onSuccess: (T) -> Unit, onFailure: (APIError?) -> Unit) {
        lockUI()
        calls.add(call)
        startLoading()
        call.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                calls.remove(call)
                finishLoading()
                unlockUI(false)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                calls.remove(call)
                finishLoading()
                if (!response.isSuccessful) {
                    unlockUI(false)
                    // The error body is parsed as an `APIError`; if there is no error body,
                    // `onFailure` receives null.
                    onFailure(response.errorBody()?.string()?.let { GsonUtil.deserializeObject(it, APIError::class.java)})
                }
                else {
                    unlockUI(true)
                    response.body()?.let { onSuccess(it) }
                }
            }
        })
    }

    /**
     * Same as the full overload, but HTTP errors are ignored.
     */
    fun <T> execute(call: Call<T>, lockUI: () -> Unit, unlockUI: (Boolean) -> Unit, onSuccess: (T) -> Unit) =
        execute(call, lockUI, unlockUI, onSuccess, { })

    /**
     * Shows the spinner but locks no UI; an HTTP error status is silently ignored once the spinner
     * is updated.
     */
    fun <T> execute(call: Call<T>, onSuccess: (T) -> Unit) {
        calls.add(call)
        startLoading()
        call.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                calls.remove(call)
                finishLoading()
                t.printStackTrace()
            }

            override fun onResponse(c: Call<T>, response: Response<T>) {
                calls.remove(call)
                finishLoading()
                if (!response.isSuccessful) {
                }
                else {
                    response.body()?.let { onSuccess(it) }
                }
            }
        })
    }

    private fun startLoading() {
            runOnUiThread { refreshLayout?.isRefreshing = true }
    }

    private fun finishLoading() {
        // With two calls running, the first to finish leaves the spinner on; the second turns it
        // off.
        if (calls.isEmpty()) {
            runOnUiThread { refreshLayout?.isRefreshing = false }
        }
    }

    override fun onPause() {
        // Leaving the foreground stops all outstanding requests and empties the list.
        for (call in calls) call.cancel()
        calls.clear()
        super.onPause()
    }

    override fun onResume() {
        // The company check is skipped on the login screen.
        if (this !is LoginActivity) {
            DalmetroApplication.checkCompany(this)
        }
        super.onResume()
    }

    override fun onDestroy() {
        if (!disposables.isDisposed)
            disposables.dispose()
        super.onDestroy()
    }
}
