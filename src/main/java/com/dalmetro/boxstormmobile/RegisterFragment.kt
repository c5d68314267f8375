/*
 * Collects sign-up details, checks them on the device and sends them to the server through the
 * hosting activity's API. onActivityCreated sets up the country spinner, the terms checkbox that
 * enables or disables the sign-up button, and the link that opens the terms dialog. signUp clears
 * old errors, flags each empty or mismatched field, and only when every check passes builds the
 * parameter map for registration. On success it opens LoginActivity with the entered email and
 * password. The host is cached in _activity and must be a BxActivity.
 */
package com.dalmetro.boxstormmobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.util.Util
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.textfield.TextInputLayout

/**
 * Class: RegisterFragment
 *
 * Desc: User sign up screen.
 */
class RegisterFragment : BxFragment() {
    /**
     * Set in onCreate and set again in onResume; the cast throws ClassCastException if the host is
     * not a BxActivity.
     */
    private lateinit var _activity: BxActivity
    /**
     * Nullable because it is looked up only in onActivityCreated; the checkbox listener uses a
     * safe call, so it does nothing while this is still null.
     */
    private var signUpButton: Button? = null
    private var termsAndConditionsCheckbox: CheckBox? = null
    private var termsAndConditions: TextView? = null

    /**
     * Caches the hosting activity.
     * @param savedInstanceState Bundle - Saved state of the previous Fragment instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = activity as BxActivity
    }

    /**
     * Populates Fragment layout from XML sources.
     * @param inflater LayoutInflater - Inflates the XML into a viewable Fragment layout.
     * @param container ViewGroup? - Container that the layout resides in.
     * @param savedInstanceState Bundle? - Saved state of the previous Fragment
     * instance.
     *
     * @return View - Fragment layout ready to be displayed
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    /**
     * Builds the country selection spinner and sign up button.
     * @param savedInstanceState Bundle? - Saved state of the previous Instance of
     * this Fragment
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Spinner entries come from the country_array resource in order, so the selected item read
        // in signUp is one of these strings.
        val adapter = ArrayAdapter<String>(
            _activity,
            R.layout.spinner_country,
            resources.getStringArray(R.array.country_array)
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = adapter

        termsAndConditionsCheckbox = view?.findViewById(R.id.register_eula_checkbox)
        // The button's enabled state follows the checkbox, so unchecking the terms disables sign
        // up again.
        termsAndConditionsCheckbox?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> signUpButton?.isEnabled = isChecked }

        termsAndConditions = view?.findViewById(R.id.register_eula_review)
        termsAndConditions?.setOnClickListener { showEULA() }

        signUpButton = view?.findViewById(R.id.signUpButton)
        // Starts disabled, so sign up cannot be tapped until the checkbox listener enables it.
        signUpButton?.isEnabled = false
        signUpButton?.setOnClickListener { signUp() }
    }

    override fun onResume() {
        super.onResume()
        _activity = activity as BxActivity
    }

    /**
     * Verifies user input for sign up, and if valid performs sign up operation.
     */
    private fun signUp() {
        InterfaceUtil.hideKeyboard(this)
        // Removes the messages from the previous attempt, so only the current failures are shown.
        clearErrors()

        val firstName = requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).editText?.text.toString()
        val lastName = requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).editText?.text.toString()
        val email = requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).editText?.text.toString()
        val password = requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).editText?.text.toString()
        val confirmPassword = requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout).editText?.text.toString()
        val company = requireView().findViewById<TextInputLayout>(R.id.companyInputLayout).editText?.text.toString()
        val phone = requireView().findViewById<TextInputLayout>(R.id.phoneInputLayout).editText?.text.toString()
        // Nullable Boolean: a safe-call result that is null only while the checkbox field is
        // unset; it becomes "true", "false" or "null" in the map.
        val isEulaAccepted = termsAndConditionsCheckbox?.isChecked
        val country = requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItem
        // Every check below runs without returning early, so all invalid fields get their message
        // in one pass.
        var valid = true

        if(Util.isEmpty(firstName)) {
            requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).error = "First name is required"
            valid = false
        }
        if(Util.isEmpty(lastName)) {
            requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).error = "Last name is required"
            valid = false
        }
        if(Util.isEmpty(email)) {
            requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = "Email is required"
            valid = false
        }
        if(Util.isEmpty(password)) {
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error = "Password is required"
            valid = false
        }
        // Runs even when both are empty; two empty fields are equal, so only the password field
        // shows the required message.
        if(password != confirmPassword) {
            requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout).error = "Does not match"
            valid = false
        }
        if(Util.isEmpty(company)) {
            requireView().findViewById<TextInputLayout>(R.id.companyInputLayout).error = "Company is required."
            valid = false
        }
        if(Util.isEmpty(phone)) {
            requireView().findViewById<TextInputLayout>(R.id.phoneInputLayout).error = "Phone number is required."
            valid = false
        }

        // Stops before any network call when at least one check failed.
        if(!valid)
            return

        val parameters: MutableMap<String, String> = HashMap()
        parameters["nameFirst"] = firstName
        parameters["nameLast"] = lastName
        parameters["email"] = email
        parameters["password"] = password
        parameters["companyName"] = company
        parameters["companyPhone"] = phone
        // selectedItem is typed as Any?, so toString turns the chosen entry into the string that
        // is sent.
        parameters["country"] = country.toString()
        // The button is enabled only while the box is checked, so this is normally "true".
        parameters["eulaAccepted"] = isEulaAccepted.toString()

        // The callback below uses this local reference rather than the field, which onResume can
        // reassign.
        val activity = _activity
        // Only the success path is handled here.
        activity.execute(activity.api.register(parameters))
        { response ->
            Toast.makeText(this@RegisterFragment.activity, "Your account has been created. Please login to continue.",
                Toast.LENGTH_LONG).show()
            // Hands the credentials just entered to LoginActivity under the USERNAME and PASSWORD
            // keys.
            val data = Intent(context, LoginActivity::class.java)
            data.putExtra("USERNAME", email)
            data.putExtra("PASSWORD", password)
            activity.startActivity(data)
        }
    }

    /**
     * Clears all sign up error messages.
     */
    private fun clearErrors(){
        // Only the first-name layout also has isErrorEnabled switched off; the other layouts just
        // have their error text set to null.
        requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.firstNameInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.lastNameInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.companyInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.phoneInputLayout).error = null
    }

    /**
     * Presents the application user agreement, otherwise known as the end user license agreement.
     */
    private fun showEULA() {
        val activity = _activity
        // The agreement text is requested from the server on each tap, and the dialog is built
        // only in the success callback.
        activity.execute(activity.api.getEULA())
        { response ->
            val eulaLayoutInflater = LayoutInflater.from(this@RegisterFragment.activity)
            // The root is null because the dialog supplies the parent when setView is called.
            val eulaView = eulaLayoutInflater.inflate(R.layout.eula, null)
            val eulaText = eulaView.findViewById<TextView>(R.id.eula_content)
            // The value under the "eula" key is HTML, which Util.fromHTML converts before it is
            // shown.
            eulaText.setText(Util.fromHTML(response["eula"]))

            val alertBuilder = AlertDialog.Builder(this@RegisterFragment.activity)
            alertBuilder.setTitle("Terms and Conditions")
            alertBuilder.setView(eulaView)
            // A null listener means the confirm button only dismisses the dialog.
            alertBuilder.setPositiveButton(R.string.generic_simple_confirmation, null)
            alertBuilder.create().show()
        }
    }
}
