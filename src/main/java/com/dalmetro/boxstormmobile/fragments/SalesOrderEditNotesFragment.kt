/*
 * Lets the user view and edit the notes of one SalesOrder handed in through the arguments bundle.
 * newInstance serializes the order under KEY_SALES_ORDER and onCreate reads it back. onCreateView
 * inflates the notes layout. onViewCreated fills the notes box and attaches a watcher that copies
 * every edit into the order's notes field. The box is given an enabled style with normal typeface
 * and black text only when the order's status reports no fulfillments.
 */
package com.dalmetro.boxstormmobile.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder

class SalesOrderEditNotesFragment : BxFragment() {

    //Create a variable for the current SalesOrder
    private lateinit var salesOrder: SalesOrder

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //Load the sales order from the arguments
        salesOrder = arguments?.getSerializable(KEY_SALES_ORDER) as SalesOrder

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        Log.d("EditGeneralFragment", "View created")

        super.onViewCreated(view, savedInstanceState)

        //Determine if this sales order has fulfillments
        var hasFulfillments: Boolean = false

        salesOrder.salesOrderStatus?.let {
            hasFulfillments = it.hasFulfillments
        }

        //Add Data To The defined locations
        val notesBox = requireView().findViewById<EditText>(R.id.sales_order_edit_notes)
        // The text is set before the watcher is attached, so filling the box does not trigger
        // onTextChanged.
        notesBox.setText(salesOrder.notes)

        //Create an Onchange listener
        requireView().findViewById<EditText>(R.id.sales_order_edit_notes)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    //Get updated notes
                    val notes = requireView().findViewById<EditText>(R.id.sales_order_edit_notes)

                    //And update sales order object
                    salesOrder.notes = notes.text.toString().trim()

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        //If the order has fulfillments then dont enable it
        if(!hasFulfillments){
            setEnabled(requireView().findViewById<EditText>(R.id.sales_order_edit_notes))
        }

    }

    /**
     * Sets the enabled flag and a normal typeface, then a black text colour. The colour step is
     * skipped if the fragment currently has no context.
     */
    private fun setEnabled(view: EditText) {
        view.isEnabled = true;
        view.setTypeface(null, Typeface.NORMAL);

        //Create Color / Text Color
        context?.let {
            view.setTextColor(ContextCompat.getColor(it, R.color.black))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        Log.d("EditNotesFragment", "Creating view...")

        return inflater.inflate(R.layout.fragment_sales_order_edit_notes, container, false)

    }

    companion object {

        /**
         * Shared key for writing the order in newInstance and reading it in onCreate.
         */
        private const val KEY_SALES_ORDER = "keySalesOrder"

        fun newInstance(salesOrder: SalesOrder): SalesOrderEditNotesFragment {

            val fragment = SalesOrderEditNotesFragment()

            fragment.arguments = Bundle().apply {
                //Add the sales order to the arguments
                putSerializable(KEY_SALES_ORDER, salesOrder)
            }

            return fragment

        }

    }

}
