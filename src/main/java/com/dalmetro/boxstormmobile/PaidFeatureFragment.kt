/*
 * Shows a screen telling the user that a module needs the PRO plan, with a button that opens an
 * upgrade page in the browser. The module comes in as a serialized fragment argument under
 * MODULE_FLAG and is read in onCreateView. onViewCreated runs after that and builds the summary
 * and button text from it. The host activity reference is held only between onStart and onStop.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.PaymentPlan

/**
 * Tells the user that a module needs the paid plan and links to the upgrade page.
 */
class PaidFeatureFragment : BxFragment() {

    private var _activity: BxActivity? = null
    private lateinit var module: Module

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // If the argument is missing, the cast fails here, because null cannot be cast to the
        // non-null Module type. onViewCreated depends on module having been set by this line.
        module = arguments?.getSerializable(MODULE_FLAG) as Module

        val planName = getString(PaymentPlan.PRO.nameRID)

        activity?.title = getString(R.string.plan_feature, planName)

        return inflater.inflate(R.layout.fragment_paid_feature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The verb agrees with the module name and is passed to the summary template as its second
        // argument.
        val plural = if (module.isPlural) "are" else "is"

        requireView().findViewById<TextView>(R.id.paid_feature_summary).text = getString(R.string.paid_feature_summary, getString(module.nameRID), plural, getString(PaymentPlan.PRO.nameRID))

        requireView().findViewById<Button>(R.id.paid_feature_upgrade).text = getString(R.string.paid_feature_upgrade, getString(PaymentPlan.PRO.nameRID))
        requireView().findViewById<Button>(R.id.paid_feature_upgrade).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")))
        }
    }

    override fun onStart() {
        super.onStart()
        // This assumes the host is a BxActivity. The reference is cleared in onStop, so the
        // fragment keeps no activity while stopped.
        _activity = getActivity() as BxActivity
    }

    override fun onStop() {
        super.onStop()
        _activity = null
    }

    companion object {
        /**
         * The fragment argument holding the module this fragment describes.
         */
        const val MODULE_FLAG = "module"
    }
}
