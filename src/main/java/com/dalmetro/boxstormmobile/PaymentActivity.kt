/*
 * Takes a payment against a sales order, sends it through the API and returns the created payment
 * to the caller. The order total, the payments made so far and the order and customer IDs arrive
 * as intent extras. They are parsed before any label is filled. The current tab of a view pager
 * picks the payment method, and a watcher on the amount field keeps the current-payment and
 * balance labels in step with what is typed. The submit menu item checks the amount and any card
 * fields, builds a Payment, and on the API result sets RESULT_OK with the payment under "PAYMENT"
 * and finishes.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.Payment
import com.dalmetro.boxstormmobile.constants.CardType
import com.dalmetro.boxstormmobile.constants.PaymentType
import com.dalmetro.boxstormmobile.fragments.PaymentPagerAdapter
import com.dalmetro.boxstormmobile.util.Util
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout

import java.io.Serializable
import java.util.Locale

class PaymentActivity : BxActivity() {
    private lateinit var paymentList: ArrayList<Payment>
    private var orderTotal: Float? = null
    private var paymentTotal: Float? = null
    private var salesOrderID: Int? = null
    /**
     * Only the page-change listener uses this, to hide the keyboard.
     */
    private lateinit var _activity: BxActivity
    private var customerID: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        // This must run before the labels and the amount pre-fill below, because they read
        // orderTotal and paymentTotal.
        parseIntentExtras()
        _activity = this
        title = getString(R.string.generic_take_payment)
        setupViewPager()
        findViewById<TabLayout>(R.id.payment_tabs).setupWithViewPager(findViewById<ViewPager>(R.id.payment_view_pager))
        findViewById<TextInputLayout>(R.id.payment_amount).editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.payment_current_payment).text = Util.toMoneyString(text)

                val paymentAmount = text.toString()

                // The balance is order total minus earlier payments minus the typed amount. For
                // example, 100.00 - 30.00 - 20.00 gives 50.00. Unparseable text counts as 0. An
                // empty field shows 0.00, and a null order total passes null to toMoneyString.
                findViewById<TextView>(R.id.payment_balance).text = if(paymentAmount.isEmpty()) "0.00" else Util.toMoneyString(if(orderTotal == null) null else
                    ((orderTotal as Float) - (paymentTotal ?: 0f)) - (Util.toFloat(paymentAmount) ?: 0f))
            }
        })

        findViewById<TextView>(R.id.payment_total).text = Util.toMoneyString(orderTotal)
        findViewById<TextView>(R.id.payment_total_payments).text = Util.toMoneyString(paymentTotal)
        // Pre-fills the amount with the outstanding balance: an order of 100.00 with 30.00 already
        // paid gives 70.00, as a plain number the amount parses back from. The watcher is already
        // attached, so this also fills the current-payment and balance labels, with the balance at
        // 0.00.
        findViewById<TextInputLayout>(R.id.payment_amount).editText?.setText(if(orderTotal == null) null else
            String.format(Locale.US, "%.2f", (orderTotal as Float) - (paymentTotal ?: 0f)))


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.payment, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The submit action is shown and enabled every time the menu is prepared.
        menu?.findItem(R.id.action_submit_payment)?.isVisible = true
        menu?.findItem(R.id.action_submit_payment)?.isEnabled = true

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only CARD has fields to check, so cash, check and a null type pass. Because && stops at the
     * first failure, only the first empty card field gets an error.
     */
    private fun validatePaymentInfo(paymentType: PaymentType?) = when (paymentType) {
        PaymentType.CARD -> emptyCheck(findViewById(R.id.payment_type_card_name)) &&
                emptyCheck(findViewById(R.id.payment_type_card_last_four)) &&
                emptyCheck(findViewById(R.id.payment_type_card_month)) &&
                emptyCheck(findViewById(R.id.payment_type_card_year))
        else -> true
    }

    private fun emptyCheck(edt: TextInputLayout): Boolean {
        val text = edt.editText?.text

        if (text.isNullOrEmpty()) {
            edt.error = getString(R.string.error_field_required)
            return false
        }

        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_submit_payment -> {
                // The payment type is decided by the tab the pager is on when submit is pressed,
                // mapped through the adapter.
                val paymentType = (findViewById<ViewPager>(R.id.payment_view_pager).adapter as PaymentPagerAdapter).getPaymentAt(findViewById<ViewPager>(R.id.payment_view_pager).currentItem)
                // Drops "$" before parsing; an empty or unparseable amount is marked and nothing is
                // sent.
                val amount = Util.toFloat(findViewById<TextInputLayout>(R.id.payment_amount).editText?.text.toString().replace("$", ""))
                // The amount error is set on its own line. validatePaymentInfo still runs when the
                // amount is null, so amount and card errors can both appear at once.
                if (amount == null) findViewById<TextInputLayout>(R.id.payment_amount).error = getString(R.string.error_field_required)
                if (validatePaymentInfo(paymentType) && amount != null) {
                    val payment = Payment()

                    payment.amount = amount
                    payment.salesOrderId = salesOrderID
                    payment.customerId = customerID
                    // Every payment made from this screen is recorded as a "Charge".
                    payment.transactionType = "Charge"

                    when (paymentType) {
                        PaymentType.CARD -> {
                            payment.paymentType = PaymentType.CARD
                            payment.nameOnCard = findViewById<TextInputLayout>(R.id.payment_type_card_name).editText?.text.toString()
                            payment.creditCardType = CardType.fromString(findViewById<Spinner>(R.id.payment_type_card_type).selectedItem as String)
                            payment.lastFour = findViewById<TextInputLayout>(R.id.payment_type_card_last_four).editText?.text.toString()
                            payment.expirationMonth = findViewById<TextInputLayout>(R.id.payment_type_card_month).editText?.text.toString().toInt()
                            payment.expirationYear = findViewById<TextInputLayout>(R.id.payment_type_card_year).editText?.text.toString().toInt()
                        }
                        PaymentType.CASH -> {
                            payment.paymentType = PaymentType.CASH
                        }
                        PaymentType.CHECK -> {
                            payment.paymentType = PaymentType.CHECK
                            payment.referenceNumber = findViewById<TextInputLayout>(R.id.payment_type_check_reference_number).editText?.text.toString()
                        }
                        // With no payment type, the payment is sent with only amount, order,
                        // customer and transaction type filled.
                        null -> {
                        }
                    }

                    // The block receives the call's result, which is returned to the caller as a
                    // Serializable extra before the activity closes.
                    execute(api.createPayment(payment)) {
                        setResult(Activity.RESULT_OK, Intent().putExtra("PAYMENT", it as Serializable))
                        finish()
                    }
                }

                // This returns true even when checks fail, so the item counts as handled and the
                // screen stays open with its errors shown.
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    private fun setupViewPager() {
        findViewById<ViewPager>(R.id.payment_view_pager).adapter = PaymentPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.payment_view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Any change in scroll state hides the keyboard, so a keyboard opened on one tab's
                // fields does not cover the next tab.
                InterfaceUtil.hideKeyboard(_activity)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    private fun parseIntentExtras() {

        // The list is kept only if every element is a Payment. A missing extra or a mixed list
        // gives an empty list, and an empty extra list passes the check as is.
        paymentList = (intent.getSerializableExtra("PAYMENT_LIST") as? ArrayList<*>)?.let { list ->
            if (list.all{ it is Payment })
                list as ArrayList<Payment>
            else
                null
        } ?: arrayListOf<Payment>()

        // Each of these four extras must be present with this boxed type. A missing one is null,
        // which cannot be cast to a non-null Float or Int, so the cast throws.
        orderTotal = intent.getSerializableExtra("ORDER_TOTAL") as Float
        paymentTotal = intent.getSerializableExtra("PAYMENT_TOTAL") as Float
        salesOrderID = intent.getSerializableExtra("SALES_ORDER_ID") as Int
        customerID = intent.getSerializableExtra("CUSTOMER_ID") as Int
    }
}
