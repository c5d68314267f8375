/*
 * Shows the signed-in user's profile as a read-only list of rows. The fragment inflates a generic
 * refresh layout, then builds every row in code from DalmetroApplication.user and appends it to
 * the layout's content container. The rows are added in order: name, email, timezone, default
 * location, then two disabled check boxes. Pull-to-refresh is switched off because the data is
 * only read once, when the view is created.
 */
package com.dalmetro.boxstormmobile

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dalmetro.boxstormmobile.api.BxFragment

class UserInfoFragment : BxFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the view
        activity?.title = getString(R.string.module_name_user_info)
        // attachToRoot is false so the fragment manager can add the returned view itself.
        return inflater.inflate(R.layout.fragment_relative_refresh, container, false)
    }


    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup the UI and bind shit
        val user = DalmetroApplication.user
        // This is null when the fragment has no activity, and in that case the check boxes keep
        // their default text color.
        val dalmetroPrimaryDarkColor = activity?.let {
            ContextCompat.getColor(it, R.color.dalmetroPrimaryDarkColor)
        }

        val lgPadding = resources.getDimensionPixelSize(R.dimen.lg)
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container)
                .setPadding(lgPadding, lgPadding, lgPadding, lgPadding)
        // The listener clears the spinner at once, because there is nothing to reload here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container).setOnRefreshListener() {
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container).isRefreshing = false
        }
        // Disabling the container means the gesture never starts, so the listener above acts only
        // as a fallback.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container).isEnabled = false

        //Add header
        var tv = TextView(requireActivity())
        tv.text = user.fullName

        // getDimension already returns pixels, so the unit is PX; SP would scale the value a
        // second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.md))
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        // Email
        tv = TextView(requireActivity())
        tv.text = user.email
        var layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The margin values are raw pixels and are not converted from dp, so the gap shrinks as
        // screen density rises.
        layoutParams.setMargins(0, 0, 0, 80)
        tv.layoutParams = layoutParams
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        // Timezone
        tv = TextView(requireActivity())
        tv.text = getString(R.string.generic_timezone)
        tv.setTypeface(Typeface.DEFAULT_BOLD)
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        tv = TextView(requireActivity())
        // A null timezone gives a null string, and the TextView then shows an empty row instead of
        // failing.
        tv.text = user.timezone?.displayName
        // A copy, so the email row keeps its 80px margin.
        layoutParams = LinearLayout.LayoutParams(layoutParams).apply { setMargins(0, 0, 0, 40) }
        tv.layoutParams = layoutParams
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        // Default location
        tv = TextView(requireActivity())
        tv.text = getString(R.string.user_info_default_location)
        tv.setTypeface(Typeface.DEFAULT_BOLD)
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        tv = TextView(requireActivity())
        tv.text = user.defaultLocation?.displayName
        // Shares the timezone row's params, so this row also gets the 40px bottom margin.
        tv.layoutParams = layoutParams
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(tv)

        // Both check boxes are disabled, so they show the user's flags without letting anyone
        // change them.
        val adminCheckBox = CheckBox(requireActivity())
        adminCheckBox.text = getString(R.string.user_info_admin)
        if (dalmetroPrimaryDarkColor != null) {
            adminCheckBox.setTextColor(dalmetroPrimaryDarkColor)
        }
        adminCheckBox.isChecked = user.admin
        adminCheckBox.isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(adminCheckBox)

        val defaultContactCheckBox = CheckBox(requireActivity())
        defaultContactCheckBox.text = getString(R.string.user_info_default_contact)
        if (dalmetroPrimaryDarkColor != null) {
            defaultContactCheckBox.setTextColor(dalmetroPrimaryDarkColor)
        }
        defaultContactCheckBox.isChecked = user.defaultContact
        defaultContactCheckBox.isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).addView(defaultContactCheckBox)
    }

}
