/*
 * Shows one payment-method form, chosen by a PaymentType passed in the arguments bundle under
 * "PAYMENT_TYPE". newInstance stores the type and onCreate reads it back. onCreateView picks the
 * layout from the type. onViewCreated adds input filters and the card-type list only for the card
 * form. The same type supplies the page title through PagedFragment.
 */
package com.dalmetro.boxstormmobile.fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import com.dalmetro.boxstormmobile.PaymentActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.api.BxFragment
import com.dalmetro.boxstormmobile.constants.CardType
import com.dalmetro.boxstormmobile.constants.PaymentType
import com.dalmetro.boxstormmobile.ui_components.MaxLengthInputFilter
import com.dalmetro.boxstormmobile.ui_components.MinMaxInputFilter
import com.google.android.material.textfield.TextInputLayout
import java.io.Serializable

class PaymentTypeFragment: BxFragment(), PagedFragment {

    private lateinit var _activity: PaymentActivity
    private var _paymentType: PaymentType? = null

    /**
     * This is empty until onCreate has read the type, so a title requested earlier comes back
     * blank.
     */
    override val title: String
        get() = _paymentType?.value ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a PaymentActivity or the cast throws. The reference is set again in
        // onViewCreated and onResume.
        _activity = activity as PaymentActivity
        _paymentType = arguments?.getSerializable("PAYMENT_TYPE") as PaymentType
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Any type other than cash, check or card, including a null one, falls through to the
        // loading layout.
        return inflater.inflate(when (_paymentType) {
            PaymentType.CASH -> R.layout.fragment_payment_cash
            PaymentType.CHECK -> R.layout.fragment_payment_check
            PaymentType.CARD -> R.layout.fragment_payment_card
            else -> R.layout.loading
        }, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _activity = activity as PaymentActivity

        // Only the card layout holds these fields, so the cash and check forms skip this block.
        if (_paymentType == PaymentType.CARD) {
            // Assigning filters replaces the field's whole filter array rather than adding to it.
            // Each card field therefore ends up with exactly the one filter given here.
            requireView()
                    .findViewById<TextInputLayout>(R.id.payment_type_card_month)
                    .editText?.filters = arrayOf(MinMaxInputFilter(1, 12))

            requireView()
                    .findViewById<TextInputLayout>(R.id.payment_type_card_last_four)
                    .editText?.filters = arrayOf(MaxLengthInputFilter(4))

            requireView()
                    .findViewById<TextInputLayout>(R.id.payment_type_card_year)
                    .editText?.filters = arrayOf(MaxLengthInputFilter(4))

            // The spinner lists card types in the order stringValues returns them, with the
            // activity as the adapter's context.
            val list = CardType.stringValues().toTypedArray()

            requireView()
                    .findViewById<Spinner>(R.id.payment_type_card_type)
                    .adapter = ArrayAdapter(_activity, android.R.layout.simple_spinner_dropdown_item, list)
        }
    }

    override fun onResume() {
        super.onResume()
        _activity = activity as PaymentActivity
    }

    companion object {

        fun newInstance(type: PaymentType): PaymentTypeFragment {

            val fragment = PaymentTypeFragment()

            // This key must match the one read back in onCreate.
            fragment.arguments = Bundle().apply {
                putSerializable("PAYMENT_TYPE", type)
            }

            return fragment

        }

    }

}
