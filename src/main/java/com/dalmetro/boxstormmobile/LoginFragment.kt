/*
 * Runs the sign-in screen. It fills the username and password fields from saved preferences or
 * sign-up extras, checks them, and sends them to the authenticate request through the host
 * activity's execute helper. A successful sign-in stores the token, user and executor flag, then
 * either shows the EULA (fetch it, show a dialog, accept it) or goes straight to fetching the
 * company. Fetching the company is the last step on every path, and on success it opens the home
 * screen and closes the login activity. The form is disabled when authentication starts and stays
 * disabled across the chained requests. Each failure handler enables it again.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.network.PendingUpdateInterceptorHelper
import com.dalmetro.boxstormmobile.util.ToastUtil
import com.dalmetro.boxstormmobile.util.Util
import com.dalmetro.boxstormmobile.util.isNotNull
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

class LoginFragment : BxFragment() {

    /**
     * Set in onActivityCreated. Every later method reads it, so none of them may run before that
     * point.
     */
    private lateinit var _activity: LoginActivity
    /**
     * Turns the user and company objects into JSON strings that are kept in preferences.
     */
    val gson: Gson = Gson()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        _activity = activity as LoginActivity

        // Saved credentials are filled in first and the intent extras below are applied after
        // them, so sign-up values replace any remembered ones.
        if (_activity.preferences.rememberLoginInformation) {
            view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.setText(_activity.preferences.username)
            view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.setText(_activity.preferences.password)
            view?.findViewById<Switch>(R.id.login_remember_me)?.isChecked = true
        }
        // After sign-up the new credentials come in the USERNAME and PASSWORD extras.
        _activity.intent.getStringExtra("USERNAME")?.let { view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.setText(it) }
        _activity.intent.getStringExtra("PASSWORD")?.let { view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.setText(it) }

        view?.findViewById<Button>(R.id.login_login)?.setOnClickListener { login() }
        view?.findViewById<TextView>(R.id.login_sign_up)?.setOnClickListener { goToSignUpPage() }
        view?.findViewById<TextView>(R.id.login_show_intro)?.setOnClickListener {
            // Disabled before the intro opens so it cannot be started twice. onResume enables the
            // form again on return.
            setInputFieldsEnabled(false)
            (activity as LoginActivity).showAppIntro()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, which undoes the disabling done before the intro.
        setInputFieldsEnabled(true)
        // Signs in automatically only when both fields hold non-blank text and the activity's
        // autoLogin flag is set. One case is after sign-up, when both extras filled the fields.
        if (!view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.text.isNullOrBlank() &&
                !view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.text.isNullOrBlank() &&
                _activity.autoLogin)
            login()
    }

    private fun login() {
        InterfaceUtil.hideKeyboard(this)
        clearErrors()
        // On failure, validateInputs has already set the field error and enabled the form again.
        if (!validateInputs()) return
        // The remember-me choice is saved before the request, whatever its result. Unchecking it
        // wipes the saved username and password to empty strings.
        if (view?.findViewById<Switch>(R.id.login_remember_me)?.isChecked == true) {
            _activity.preferences.rememberLoginInformation = true
            _activity.preferences.username = view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.text.toString()
            _activity.preferences.password = view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.text.toString()
        }
        else {
            _activity.preferences.rememberLoginInformation = false
            _activity.preferences.username = ""
            _activity.preferences.password = ""
        }
        val loginBody = HashMap<String, String>()
        loginBody["username"] = view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.text.toString()
        loginBody["password"] = view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.text.toString()
        // The map value was set on the line before, so this block always runs and tags crash
        // reports with the typed username.
        loginBody["username"]?.let {
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
        // unlockUI enables the form again only on failure. On success the next request in the
        // chain follows, so the form stays locked.
        _activity.execute(_activity.api.authenticate(loginBody),
                lockUI = {
                    setInputFieldsEnabled(false)
                }, unlockUI = {
            isSuccess ->
            if (!isSuccess)
                setInputFieldsEnabled(true)
        }, onSuccess = {
            body ->
            body.let {
                val token: String = body.apitoken
                DalmetroApplication.user = body.user
                _activity.preferences.isExecutor = body.executor
                // Reset on every sign-in, independent of the executor flag set on the line before.
                _activity.preferences.isExecutorUser = false
                val userJSON = gson.toJson(body.user)
                _activity.preferences.user = userJSON
                _activity.preferences.apiToken = token
                // The same token is written to both preference keys.
                _activity.preferences.loggedInApiToken = token
                // Users who have not accepted the EULA must accept it before the company is
                // fetched.
                if (!body.eulaAccepted) {
                    presentEULA(token)
                }
                else {
                    fetchCompany()
                }
            }
        })
    }

    /**
     * lockUI does nothing because the form is still locked from authentication. A response without
     * an "eula" key shows empty terms.
     */
    private fun presentEULA(apiToken: String) {
        _activity.execute(_activity.api.getEULA(),
                lockUI = { }, unlockUI = {
            isSuccess ->
            if (!isSuccess)
                setInputFieldsEnabled(true)
        }, onSuccess = {
            map ->
            val eula: String = map["eula"] ?: ""
            showEULADialog(eula, apiToken)
        })
    }

    private fun showEULADialog(eula: String, apiToken: String) {
        val view: View = LayoutInflater.from(_activity).inflate(R.layout.eula, null)
        // The EULA text is rendered as HTML, not shown as raw markup.
        view.findViewById<TextView>(R.id.eula_content).text = Util.fromHTML(eula)
        val builder: AlertDialog.Builder = AlertDialog.Builder(_activity)
        builder.setTitle("Review Terms and Conditions")
        builder.setView(view)
        // Only accepting sends a request. Declining shows a toast and enables the form without
        // calling the server.
        builder.setPositiveButton(R.string.generic_simple_accept) { dialog, id ->
            acceptEULA()
        }
        builder.setNegativeButton(R.string.generic_simple_no_accept) { dialog, id ->
            ToastUtil.showLong(context, "You must accept the EULA to continue using Stockwise")
            setInputFieldsEnabled(true)
        }
        // Back or a tap outside leaves the EULA unaccepted too, and the form usable.
        builder.setOnCancelListener { setInputFieldsEnabled(true) }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A successful accept continues to fetchCompany, the same step that users who already accepted
     * reach directly.
     */
    private fun acceptEULA() {
        _activity.execute(_activity.api.acceptEULA(true),
                lockUI = { }, unlockUI = {
            isSuccess ->
            if (!isSuccess)
                setInputFieldsEnabled(true)
        }, onSuccess = {
            _ ->
            fetchCompany()
        })
    }

    /**
     * While this request runs, PendingUpdateInterceptorHelper.showToast is turned off. unlockUI
     * turns it back on for both success and failure.
     */
    private fun fetchCompany() {
        _activity.execute(_activity.api.getCompany(),
                lockUI = {
                    PendingUpdateInterceptorHelper.showToast = false
                }, unlockUI = {
                    isSuccess ->
                    PendingUpdateInterceptorHelper.showToast = true
                    if (!isSuccess)
                        setInputFieldsEnabled(true)
                }, onSuccess = {
            company ->
            company.let {
                DalmetroApplication.company = company
                val companyJSON = gson.toJson(company)
                _activity.preferences.company = companyJSON
                // finish() removes the login activity, so Back from the home screen does not
                // return here.
                val intent = Intent(_activity, HomeActivity::class.java)
                _activity.startActivity(intent)
                _activity.finish()
            }
        }, onFailure = {
            apiError ->
            if (apiError.isNotNull()) {
                val errorMessage: String = _activity.getString(R.string.account_expired_api)
                // A 405 carrying the account-expired message means the account has expired
                if (apiError!!.errorCodeValue == 405 && apiError.errorMessage == errorMessage) {
                    _activity.makeSnackbar(_activity.findViewById<RelativeLayout>(R.id.login_container),
                            errorMessage, handler = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))
                        _activity.startActivity(intent)
                    })
                }
            }
        })
    }

    /**
     * Checks the username before the password and stops at the first empty field. For example, if
     * both are empty, only the username shows an error.
     */
    private fun validateInputs(): Boolean {
        if (Util.isEmpty(view?.findViewById<TextInputLayout>(R.id.login_username)?.editText?.text.toString())) {
            view?.findViewById<TextInputLayout>(R.id.login_username)?.error = "Username is required"
            setInputFieldsEnabled(true)
            return false
        }
        else if (Util.isEmpty(view?.findViewById<TextInputLayout>(R.id.login_password)?.editText?.text.toString())) {
            view?.findViewById<TextInputLayout>(R.id.login_password)?.error = "Password is required"
            setInputFieldsEnabled(true)
            return false
        }
        return true
    }

    /**
     * Called before validation so that errors from an earlier attempt do not stay on fields that
     * are now filled.
     */
    private fun clearErrors() {
        view?.findViewById<TextInputLayout>(R.id.login_username)?.error = null
        view?.findViewById<TextInputLayout>(R.id.login_password)?.error = null
    }

    /**
     * Switches all six controls together, so a running request cannot be started again and
     * navigation cannot begin during it.
     */
    private fun setInputFieldsEnabled(enabled: Boolean) {
        view?.findViewById<TextInputLayout>(R.id.login_username)?.isEnabled = enabled
        view?.findViewById<TextInputLayout>(R.id.login_password)?.isEnabled = enabled
        view?.findViewById<Switch>(R.id.login_remember_me)?.isEnabled = enabled
        view?.findViewById<Button>(R.id.login_login)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.login_sign_up)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.login_show_intro)?.isEnabled = enabled
    }

    /**
     * Puts RegisterFragment in place of the login_fields container. Because the transaction is
     * added to the back stack, Back returns to the login form.
     */
    private fun goToSignUpPage() {
        val transaction = _activity.fragmentManager.beginTransaction()
        transaction.replace(R.id.login_fields, RegisterFragment())
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
