/*
 * Builds a static information page at runtime inside the shared fragment_relative_refresh layout.
 * Three views are added in order to the content container: a centred description, a formatted
 * feature list and a button that opens a web page through an ACTION_VIEW intent. The swipe-refresh
 * wrapper is kept but disabled, and its listener clears the spinner straight away in any case.
 * onResume tells the host to highlight the MORE_FEATURES navigation item. The host must therefore
 * be a HomeActivity, or the cast there throws a ClassCastException.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.util.Util

class MoreFeaturesFragment : BxFragment() {


    /**
     * The activity title is reset each time the view is created, so returning to this page
     * restores it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        /* Set page title */
        activity?.setTitle(getString(R.string.module_name_more_features))

        /* Inflate fragment layout */
        return inflater.inflate(R.layout.fragment_relative_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /* Initialize parent */
        super.onViewCreated(view, savedInstanceState)

        // Both paddings use the same xl dimension, converted to whole pixels.
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.xl)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.xl)
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        )
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container).gravity =
            Gravity.CENTER_HORIZONTAL

        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container)
            .setOnRefreshListener {
                requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container).isRefreshing =
                    false
            }

        // With the gesture disabled the listener above is not reached by swiping. It only ensures
        // the spinner stops if a refresh is triggered.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_refresh_container).isEnabled =
            false


        val fullDescription = TextView(requireActivity())
        fullDescription.text = getString(R.string.more_features_text)
        fullDescription.textSize = 16f
        // The centring applies to this view only. The list below fills the full width and keeps
        // its own alignment.
        fullDescription.gravity = Gravity.CENTER_HORIZONTAL
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container)
            .addView(fullDescription)

        val subDescription = TextView(requireActivity())

        subDescription.text = Util.fromHTML(getString(R.string.more_features_list))
        subDescription.textSize = 16f
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        subDescription.layoutParams = params
        requireView().findViewById<LinearLayout>(R.id.fragment_content_container)
            .addView(subDescription)


        val button = Button(requireActivity())
        button.text = getString(R.string.more_features_button)

        val img =
            activity?.let { ContextCompat.getDrawable(it.applicationContext, R.drawable.ic_open_in_new) }

        button.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)

        // params is the same object already given to subDescription, so this 80-pixel top margin
        // (raw pixels, not dp) applies to both the list and the button.
        params.setMargins(0, 80, 0, 0)

        button.layoutParams = params


        // The colour is resolved only while an activity is attached. Otherwise the button keeps
        // its default text colour.
        activity?.let { ContextCompat.getColor(it, R.color.white) }
            ?.let { button.setTextColor(it) }
        // getDimension returns pixels, and this value is used directly as sp with no division by
        // density. For example, md at 16dp on a density-2 screen yields 32sp.
        button.textSize = resources.getDimension(R.dimen.md)
        button.setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("https://app.storage-vendor.example/")
            )
            startActivity(browserIntent)
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_content_container)
            .addView(button)
    }

    override fun onResume() {
        super.onResume()
        /* Update active module */
        (activity as HomeActivity).setActiveNavItem(Module.MORE_FEATURES)
    }
}
