/*
 * Shows app details: onCreateView sets the activity title and inflates the layout, and
 * onActivityCreated fills in the server label, the current username and a version string built
 * from the build's version name and code.
 */
package com.dalmetro.boxstormmobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.Module

class AppInfoFragment : BxFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity?.setTitle(getString(R.string.module_name_app_info))

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.settings_server).text = "https://app.example/"

        // If reading the username throws UninitializedPropertyAccessException, the label shows the
        // generic unavailable string instead.
        try {
            requireView().findViewById<TextView>(R.id.settings_username).text = DalmetroApplication.username
        } catch(e: kotlin.UninitializedPropertyAccessException) {
            requireView().findViewById<TextView>(R.id.settings_username).text = getString(R.string.generic_unavailable)
        }
        requireView().findViewById<TextView>(R.id.settings_version).text =
            activity?.getString(R.string.version_build, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }

    /**
     * The host is cast to HomeActivity, so this fragment must only run inside that activity, or
     * onResume throws ClassCastException.
     */
    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).setActiveNavItem(Module.APP_INFO)
    }
}
