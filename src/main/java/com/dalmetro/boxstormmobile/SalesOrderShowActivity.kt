/*
 * Shows one sales order read from the launching intent, with three collapsible sections for
 * general details, line items and payments, and an options menu whose items start the edit,
 * fulfillment, payment, email, delete and report-download flows. The salesOrder property is the
 * shared state: onCreate must parse it before setupUI builds the adapters and populateUI fills the
 * views, and every menu handler and result path reads it. Server calls go through execute, and
 * successful results replace salesOrder and repaint the views. The action bar color is animated
 * between the app's primary color and a color for the order's status, with currentTitleColor
 * remembering the last target. Report PDFs are queued with DownloadManager and opened from a
 * completion receiver.
 */
package com.dalmetro.boxstormmobile

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.adapters.KitItemAdapter
import com.dalmetro.boxstormmobile.adapters.PaymentAdapter
import com.dalmetro.boxstormmobile.adapters.SalesOrderItemAdapter
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.api.SendEmailPostBody
import com.dalmetro.boxstormmobile.constants.IntentCode
import com.dalmetro.boxstormmobile.dalmetro_objects.EmailContainer
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.util.PermissionUtil
import com.dalmetro.boxstormmobile.util.Util
import com.dalmetro.boxstormmobile.util.isNotNull
import com.github.aakira.expandablelayout.ExpandableRelativeLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Screen for a single sales order. Callers pass the order as a Serializable under SALES_ORDER, and
 * after a successful edit this screen returns the edited order under the same key with RESULT_OK.
 */
class SalesOrderShowActivity : BxActivity() {

    /**
     * Set once the storage permission request has been made, so downloadReport asks at most once
     * per activity instance; later taps without permission do nothing.
     */
    private var alreadyAskedPermission = false
    /**
     * Menu item references stay null until onCreateOptionsMenu runs, which is why every access to
     * them uses a safe call.
     */
    private var deleteMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null
    private var fulfillMenuItem: MenuItem? = null
    private var markAsFulfilledMenuItem: MenuItem? = null
    private var sendEmailMenuItem: MenuItem? = null
    private var takePaymentMenuItem: MenuItem? = null
    private var printInvoiceMenuItem: MenuItem? = null
    private var printPickTicketMenuItem: MenuItem? = null
    /**
     * Only read by parseIntentExtras, which parses the intent only while this is null.
     */
    private var doneIntent: Intent? = null
    private var _activity: AppCompatActivity? = null
    /**
     * Last color the action bar was animated toward. colorTo starts from it, so a status change
     * animates from the bar's current color rather than from a fixed one.
     */
    private var currentTitleColor: Int = 0
    private lateinit var itemListAdapter: SalesOrderItemAdapter
    /**
     * Root of the send-email dialog, kept in a field because the positive-button handler built in
     * makeDialogOnShowListener reads the input fields from it after the dialog is shown.
     */
    private var dialogView: View? = null
    private lateinit var paymentListAdapter: PaymentAdapter
    /**
     * Receiver for the most recent report download. registerNewReceiver replaces it with each new
     * download, and onPause unregisters it.
     */
    var downloadCompleteReceiver: BroadcastReceiver? = null
    /**
     * Milliseconds used both for expanding and collapsing sections and for the matching arrow
     * rotation, so the two stay in step.
     */
    private val OPEN_CLOSE_ANIMATION_DURATION = 300L

    /**
     * Set from the intent in parseIntentExtras before any other use, and replaced whole by
     * mark-as-fulfilled, refreshSO and an edit result.
     */
    lateinit var salesOrder: SalesOrder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_show)
        var toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        _activity = this
        currentTitleColor = ContextCompat.getColor(this, R.color.dalmetroPrimaryColor)
        // Order matters: parseIntentExtras sets salesOrder, then setupUI creates the adapters that
        // populateUI casts and fills. Swapping these calls fails on the uninitialized property or
        // at the adapter cast.
        parseIntentExtras()
        setupUI()
        populateUI()
    }

    override fun onResume() {
        super.onResume()
        this.setTitle(salesOrder.number)
        enableOptionMenu()
        // Scrolls the item list to its last line, then animates the bar from the primary color to
        // the status color; onPause animates it back.
        findViewById<RecyclerView>(R.id.sales_order_show_item_list).scrollToPosition(itemListAdapter.itemCount - 1)
        colorIn()
    }

    override fun onPause() {
        super.onPause()
        //destroy the receiver
        if (downloadCompleteReceiver.isNotNull()) {
            try {
                this.unregisterReceiver(downloadCompleteReceiver)
            } catch (e: IllegalArgumentException) {
                Log.e("SalesOrderShowActivity", "Tried to unregister download receiver that wasn't registered")
                e.printStackTrace()
            }
        }
        colorOut()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sales_order, menu)
        // Each item is stored so the status-driven show and enable helpers can change it later; a
        // null menu leaves every reference null.
        editMenuItem = menu?.findItem(R.id.action_edit_sales_order)
        deleteMenuItem = menu?.findItem(R.id.action_delete_sales_order)
        fulfillMenuItem = menu?.findItem(R.id.action_fulfill)
        markAsFulfilledMenuItem = menu?.findItem(R.id.action_mark_as_fulfilled)
        sendEmailMenuItem = menu?.findItem(R.id.action_send_email)
        takePaymentMenuItem = menu?.findItem(R.id.action_take_payment)
        printInvoiceMenuItem = menu?.findItem(R.id.action_print_invoice)
        printPickTicketMenuItem = menu?.findItem(R.id.action_print_pick_ticket)
        // showOptionMenu sets visibility and enableOptionMenu sets enabled states; both read
        // salesOrder, which onCreate has already set.
        showOptionMenu()
        enableOptionMenu()
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Recomputes enabled states from the order every time the menu is prepared, so the status
        // rules in enableOptionMenu decide what the user sees on opening the menu.
        enableOptionMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    private fun showOptionMenu() {
        // Every item is visible except Edit, which is hidden once the order is FULFILLED.
        editMenuItem?.isVisible = salesOrder.salesOrderStatus != SalesOrderStatus.FULFILLED
        deleteMenuItem?.isVisible = true
        fulfillMenuItem?.isVisible = true
        markAsFulfilledMenuItem?.isVisible = true
        sendEmailMenuItem?.isVisible = true
        takePaymentMenuItem?.isVisible = true
        printInvoiceMenuItem?.isVisible = true
        printPickTicketMenuItem?.isVisible = true
    }

    private fun enableOptionMenu() {
        // Enables items from the order's state. Fulfill needs hasUntrackedUnfulfilledItems to be
        // true. When the status has fulfillments, Mark as fulfilled is enabled unless the order is
        // already FULFILLED and Delete is left as it was. With no fulfillments, or a null status,
        // Delete is enabled and Mark as fulfilled is left as it was. Items left untouched keep
        // whatever disableOptionMenu last set.
        editMenuItem?.isEnabled = salesOrder.salesOrderStatus != SalesOrderStatus.FULFILLED
        sendEmailMenuItem?.isEnabled = true
        takePaymentMenuItem?.isEnabled = true
        printInvoiceMenuItem?.isEnabled = true
        printPickTicketMenuItem?.isEnabled = true

        fulfillMenuItem?.isEnabled = salesOrder.hasUntrackedUnfulfilledItems()
        if (salesOrder.salesOrderStatus?.hasFulfillments == true) {
            markAsFulfilledMenuItem?.isEnabled = salesOrder.salesOrderStatus != SalesOrderStatus.FULFILLED
        } else {
            deleteMenuItem?.isEnabled = true
        }
    }

    private fun disableOptionMenu() {
        // Called before a flow starts, so the same action cannot be triggered again while a
        // dialog, screen or download is pending.
        editMenuItem?.isEnabled = false
        deleteMenuItem?.isEnabled = false
        fulfillMenuItem?.isEnabled = false
        markAsFulfilledMenuItem?.isEnabled = false
        sendEmailMenuItem?.isEnabled = false
        takePaymentMenuItem?.isEnabled = false
        printInvoiceMenuItem?.isEnabled = false
        printPickTicketMenuItem?.isEnabled = false
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_delete_sales_order -> {
                // Delete asks for confirmation first. Confirming sends the delete for this order's
                // id, which must be non-null, and the trailing block closes the screen. Cancelling
                // restores the menu state.
                disableOptionMenu()
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Are you sure?")
                builder.setPositiveButton(R.string.generic_simple_confirmation)
                { _,_ ->
                    execute(api.deleteSalesOrder(salesOrder.id!!)) {
                        finish()
                    }
                }
                builder.setNegativeButton(R.string.generic_simple_cancel) { _, _ ->
                    enableOptionMenu()
                }
                builder.create().show()

                true
            }
            R.id.action_edit_sales_order -> {
                //move to edit activity
                disableOptionMenu()
                // The edit screen gets the full order with IS_NEW false; its result is handled
                // under EDIT_SALES_ORDER in onActivityResult.
                val intent = Intent(this, SalesOrderEditActivity::class.java)
                intent.putExtra("SALES_ORDER", salesOrder)
                intent.putExtra("IS_NEW", false)
                startActivityForResult(intent, IntentCode.EDIT_SALES_ORDER)

                true
            }
            R.id.action_fulfill -> {
                disableOptionMenu()
                var hasTracking = false
                // Keeps only lines whose deleted flag is exactly false.
                val items = salesOrder.salesOrderItemList?.filter { it.deleted == false }?.toTypedArray()
                if (items != null) {
                    for (i in items.indices) {
                        if (items[i].item?.hasTracking == true || hasTracking) {
                            hasTracking = true
                        }
                    }
                }


                // isKit becomes true as soon as any remaining line's item is a kit, and the ||
                // keeps it true for the rest of the loop.
                var isKit = false
                if (items != null) {
                    for (i in items.indices) {
                        if (items[i].item?.isKit == true || isKit) {
                            isKit = true
                        }
                    }
                }

                // When a kit line is present, the dialog built from the
                // fulfill_tracking_not_supported strings is shown, and the fulfillment screen
                // opens only from its OK button. With no kit lines, the fulfillment screen opens
                // directly.
                if (isKit) {
                    showFulfillTrackedItemsDialog(
                        DialogInterface.OnClickListener { _, _ -> launchFulfillmentActivity() })
                }
                else {
                    launchFulfillmentActivity()
                }
                true
            }
            R.id.action_mark_as_fulfilled -> {
                // Disables only this item while the call runs and re-enables it only on failure.
                // On success the returned order replaces salesOrder, setupUI rebuilds the adapters
                // and re-collapses the sections, populateUI refills them, and colorTo animates the
                // bar from its current color to the new status color.
                execute(api.markSalesOrderAsFulfilled(salesOrder.id!!),
                        lockUI = {markAsFulfilledMenuItem?.isEnabled = false },
                        unlockUI = { ok -> if (!ok) markAsFulfilledMenuItem?.isEnabled = true },
                        onSuccess = {
                            salesOrder = it
                            setupUI()
                            populateUI()
                            colorTo()
                        })
                true
            }
            R.id.action_print_invoice -> {
                disableOptionMenu()
                // The first argument is the report name looked up on the server; the second is the
                // prefix of the saved file name.
                downloadReport("Sales Order Invoice", "Stockroom_SO_Invoice_")
                true
            }
            R.id.action_print_pick_ticket -> {
                disableOptionMenu()
                downloadReport("Mobile Pick Ticket", "Stockroom_SO_Pick_Ticket_")
                true
            }
            R.id.action_send_email -> {
                // Loads the email templates first; the dialog opens only after that call succeeds.
                launchEmailDialog()
                true
            }
            R.id.action_take_payment -> {
                //move to payment activity
                startTakePayment()
                true
            }
            else -> {
                return super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun launchFulfillmentActivity() {
        // Sends only the order id and its non-deleted lines. A RESULT_OK under CREATE_FULFILLMENT
        // reloads the order through refreshSO.
        val intent = Intent(this, FulfillmentActivity::class.java)
        intent.putExtra("SALES_ORDER_ID", salesOrder.id)
        intent.putExtra("SALES_ORDER_LINE_ITEM_LIST", salesOrder.salesOrderItemListNonDeleted)
        startActivityForResult(intent, IntentCode.CREATE_FULFILLMENT)
    }

    private fun showFulfillTrackedItemsDialog(handler: DialogInterface.OnClickListener) {
        // The supplied handler is on the only button, so the caller's follow-up runs only when the
        // user presses OK.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.fulfill_tracking_not_supported_title))
        builder.setMessage(getString(R.string.fulfill_tracking_not_supported))
        builder.setPositiveButton(applicationContext.getText(android.R.string.ok), handler)
        builder.show()
    }

    /**
     * PaymentActivity receives the current totals and returns under request code TAKE_PAYMENT.
     */
    private fun startTakePayment() {
        val intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra("PAYMENT_LIST", salesOrder.paymentList)
        intent.putExtra("ORDER_TOTAL", salesOrder.grandTotal)
        intent.putExtra("PAYMENT_TOTAL", salesOrder.paymentTotal)
        intent.putExtra("SALES_ORDER_ID", salesOrder.id)
        intent.putExtra("CUSTOMER_ID", salesOrder.customerId)
        startActivityForResult(intent, IntentCode.TAKE_PAYMENT)
    }

    /**
     * Downloads a server-generated PDF report for this order into the public Downloads folder.
     * Below Android Q storage permission is needed. Without it, the first call requests permission
     * (only possible from Android M on) and returns, so the user must choose the action again
     * after granting. With permission, or on Q and later, the report id is fetched by name and the
     * download is queued.
     */
    private fun downloadReport(reportName: String, reportTitle: String) {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager?
        val pm = PreferenceManager(applicationContext)
        val apiToken = pm.apiToken
        if (!PermissionUtil.hasStoragePermissions(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!alreadyAskedPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    alreadyAskedPermission = true
                }
            }
        } else {
            // Only the first report returned for the name is used; an empty or null list downloads
            // nothing.
            execute(api.getReportInfo(reportName), onSuccess = {
                it.list?.firstOrNull()?.let { reportInfo ->
                    // scheme and host are the first two parts of the base URL
                    val urlParts = pm.serverUrl.split("://|/".toRegex())
                    // Builds the report path under the server's authority, with the report id as
                    // the last segment and the order number as the salesOrderNumber query
                    // parameter.
                    val uri: Uri = Uri.Builder()
                        .scheme(urlParts[0])
                        .encodedAuthority(urlParts[1])
                        .appendPath("api")
                        .appendPath("v1")
                        .appendPath("report")
                        .appendPath("view_report")
                        .appendPath(reportInfo.id.toString())
                        .appendQueryParameter("salesOrderNumber", salesOrder.number)
                        .build()
                    // DownloadManager performs the request itself, so the API token is attached as
                    // a request header. The file is named from the prefix and order number; for
                    // example, prefix Stockroom_SO_Invoice_ and number 1001 give
                    // Stockroom_SO_Invoice_1001.pdf. A notification stays after completion.
                    val request: DownloadManager.Request = DownloadManager.Request(uri).apply {
                        this.addRequestHeader("Api-Token", apiToken)
                        this.addRequestHeader("Application-Id", "YOUR_APPLICATION_ID")
                        this.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            reportTitle + salesOrder.number + ".pdf"
                        )
                        this.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        this.allowScanningByMediaScanner()
                    }
                    // If the download service is unavailable the request is dropped. Otherwise the
                    // id returned by enqueue ties the new receiver to this download.
                    downloadManager?.also { manager: DownloadManager ->
                        val downloadId = manager.enqueue(request)
                        registerNewReceiver(downloadId, manager)
                    }
                }
            })
        }
    }

    private fun registerNewReceiver(downloadID: Long, manager: DownloadManager) {
        this.downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so broadcasts
                // whose id differs from this download's are ignored.
                if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadID) {
                    return
                }
                // Re-enables the menu from the order's status once the report has arrived, then
                // asks another app to display the PDF with read permission granted on its URI. If
                // no viewer is installed, only a log entry is written.
                enableOptionMenu()
                manager.getUriForDownloadedFile(downloadID)?.let { fileUri ->
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        startActivity(viewIntent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("SalesOrderShowActivity", "No app found to open the downloaded report")
                    }
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        this.registerReceiver(downloadCompleteReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIn: Intent?) {
        // An edit result ends this screen: the edited order is handed back to the caller with
        // RESULT_OK and the screen finishes instead of redisplaying. Payment and fulfillment
        // results reload the order from the server. Cancelled results and other request codes
        // change nothing here.
        when(requestCode) {
            IntentCode.EDIT_SALES_ORDER -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The edit screen must return the order under SALES_ORDER; a missing extra
                    // makes this cast to a non-null SalesOrder throw.
                    salesOrder = dataIn?.extras?.getSerializable("SALES_ORDER") as SalesOrder
                    val resultIntent = Intent().putExtra("SALES_ORDER", salesOrder)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
            IntentCode.TAKE_PAYMENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshSO()
                }
            }
            IntentCode.CREATE_FULFILLMENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshSO()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, dataIn)
    }

    private fun refreshSO() {
        // Reloads by id and repaints without calling setupUI, so the existing adapters are cleared
        // and refilled and the sections keep their open state. The bar animates again from the
        // primary color to the status color.
        execute(api.getSalesOrder(salesOrder.id!!),
            onSuccess = {
                this.salesOrder = it
                populateUI()
                colorIn()
            })
    }

    /**
     * Reads the order passed by the caller. The SALES_ORDER extra must be present, since the cast
     * to a non-null SalesOrder throws otherwise. With no extras at all, salesOrder stays
     * uninitialized.
     */
    private fun parseIntentExtras() {
        if (doneIntent == null) {
            intent.extras?.let {
                salesOrder = it.getSerializable("SALES_ORDER") as SalesOrder
                salesOrder.salesOrderItemList?.toTypedArray()?.let { salesOrderItems ->
                    with(salesOrderItems) {
                        if (this.size > 1) {
                            sortWith(Comparator { first, second -> compareValues(first.id, second.id) })
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the order into the views. salesOrderStatus and location must be non-null or the !!
     * throws; other nullable fields simply leave their views blank. Because this runs again after
     * refreshes, each list is cleared before it is refilled.
     */
    private fun populateUI() {
        findViewById<TextView>(R.id.sales_order_show_customer).text = salesOrder.customer?.displayName ?: ""
        findViewById<TextView>(R.id.sales_order_show_status).text = salesOrder.salesOrderStatus!!.value
        findViewById<TextView>(R.id.sales_order_show_total).text = Util.toMoneyString(salesOrder.grandTotal)
        findViewById<TextView>(R.id.sales_order_show_number).text = salesOrder.number
        findViewById<TextView>(R.id.sales_order_show_customer_po).text = salesOrder.customerPONumber
        findViewById<TextView>(R.id.sales_order_show_location).text = salesOrder.location!!.displayName

        findViewById<TextView>(R.id.sales_order_show_billing).text = salesOrder.addressBillTo.toString()
        findViewById<TextView>(R.id.sales_order_show_payment_terms).text = salesOrder.paymentTerm?.displayName
        findViewById<TextView>(R.id.sales_order_show_sales_rep).text = salesOrder.representative?.displayName
        findViewById<TextView>(R.id.sales_order_show_tax).text = salesOrder.salesTax?.displayName
        findViewById<TextView>(R.id.sales_order_show_shipping).text = salesOrder.addressShipTo.toString()

        findViewById<TextView>(R.id.sales_order_show_notes).text = salesOrder.notes

        findViewById<TextView>(R.id.sales_order_show_subtotal).text = Util.toMoneyString(salesOrder.subtotal)
        findViewById<TextView>(R.id.sales_order_show_discount).text = Util.toMoneyString(salesOrder.discountTotal)
        findViewById<TextView>(R.id.sales_order_show_tax_rate).text = resources.getString(
            R.string.generic_paren_wrap, Util.toPercentString(salesOrder.taxRate))
        findViewById<TextView>(R.id.sales_order_show_tax_amount).text = Util.toMoneyString(salesOrder.taxTotal)
        findViewById<TextView>(R.id.sales_order_show_total_amount).text = Util.toMoneyString(salesOrder.grandTotal)
        findViewById<TextView>(R.id.sales_order_show_payment_amount).text = Util.toMoneyString(salesOrder.paymentTotal)
        // Balance is grand total minus payments: a total of 120 with 50 paid shows 70. With no
        // payment total, or a null grand total, null is passed and Util.toMoneyString decides how
        // it is shown.
        findViewById<TextView>(R.id.sales_order_show_balance_amount).text = Util.toMoneyString(
            salesOrder.paymentTotal?.let { payment -> salesOrder.grandTotal?.minus(payment) })

        findViewById<RecyclerView>(R.id.sales_order_show_item_list).apply {
            (this.adapter as SalesOrderItemAdapter).clearLineItems()
            salesOrder.salesOrderItemList?.let {
                // Sorts the order's own item list in place by id, so lines are shown in id order
                // and salesOrder keeps that order afterwards.
                if (it.size > 1) {
                    it.sortBy { lineItem -> lineItem.id }
                }
            }
            // map is used only to add each line to the adapter; its result list is discarded.
            salesOrder.salesOrderItemList?.map {
                (this.adapter as SalesOrderItemAdapter).addLineItem(it)
            }

        }
        findViewById<RecyclerView>(R.id.sales_order_show_payment_list).apply {
            (this.adapter as PaymentAdapter).clear()
            salesOrder.paymentList?.map {
                (this.adapter as PaymentAdapter).addPayment(it)
            }
        }
    }

    /**
     * Kept as a function value so setupUI can hand it to the item adapter as its click handler.
     * Clicking a line opens a dialog whose header shows the item name and the quantity with its
     * unit abbreviation. For a kit item, the list holds each kit component, added with the line's
     * pick location, and the adapter is given the line quantity. A non-kit item shows an empty
     * list.
     */
    private val showKitItemsDialog = fun (item: SalesOrderLineItem) {
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_kit_items, null)

        val kitRecyclerView = dialogLayout.findViewById<RecyclerView>(R.id.dialog_kit_items_list)
        kitRecyclerView.layoutManager = LinearLayoutManager(this.applicationContext)
        kitRecyclerView.itemAnimator = DefaultItemAnimator()
        kitRecyclerView.adapter = KitItemAdapter(this, Quantity(item.quantity))
        item.item?.let {
            if (it.isKit) {
                item.item?.kitItemList?.map {
                    (kitRecyclerView.adapter as KitItemAdapter).add(it, item.pickLocationId)
                }
            }
        }

        val headerView = LayoutInflater.from(this).inflate(R.layout.dialog_kit_items_header, null)
        headerView.findViewById<TextView>(R.id.dialog_kit_items_title).text = item.item?.name
        headerView.findViewById<TextView>(R.id.dialog_kit_items_qty).text = "${Util.toShortQuantityString(item.quantity, 2)} ${item.uom?.abbreviation}"
        AlertDialog.Builder(this)
            .setCustomTitle(headerView)
            .setPositiveButton(applicationContext.getText(android.R.string.yes), kitItemDialogOkay)
            .setView(dialogLayout)
            .show()
    }

    /**
     * Shared OK handler for the kit dialog; it only dismisses the dialog.
     */
    private val kitItemDialogOkay = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * Builds the static parts of the screen. Each of the three sections gets the common duration
     * and is collapsed with zero duration, so it starts closed without animating. Tapping a label
     * toggles its section and rotates its arrow, and tapping an open section collapses it. New
     * item and payment adapters are created, so calling this again, as mark-as-fulfilled does,
     * discards the old adapters and re-collapses every section.
     */
    private fun setupUI() {
        //set duration
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).setDuration(OPEN_CLOSE_ANIMATION_DURATION.toInt())
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).collapse(0, LinearInterpolator())
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).setDuration(OPEN_CLOSE_ANIMATION_DURATION.toInt())
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).collapse(0, LinearInterpolator())
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).setDuration(OPEN_CLOSE_ANIMATION_DURATION.toInt())
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).collapse(0, LinearInterpolator())
        //setup on clicks
        findViewById<TextView>(R.id.sales_order_show_general_info_label).let {
            it.setOnClickListener {
                // A section counts as closed only when its current position equals its close
                // position; anything else, including mid-animation, is treated as open and
                // collapses.
                if (findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).currentPosition
                    == findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).closePosition) {
                    rotateOpen(findViewById(R.id.sales_order_show_general_info_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).expand()
                } else {
                    rotateClosed(findViewById(R.id.sales_order_show_general_info_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).collapse()
                }
            }
        }
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).let {
            // Tapping inside the expanded section closes it too, and the arrow turns back from -90
            // to 0 degrees.
            it.setOnClickListener {
                rotateClosed(findViewById(R.id.sales_order_show_general_info_icon))
                findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_general_info).collapse()
            }
        }
        findViewById<TextView>(R.id.sales_order_show_items_label).let {
            it.setOnClickListener {
                if (findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).currentPosition
                    == findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).closePosition) {
                    rotateOpen(findViewById(R.id.sales_order_show_items_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).expand()
                } else {
                    rotateClosed(findViewById(R.id.sales_order_show_items_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).collapse()
                }
            }
        }
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).let {
            it.setOnClickListener {
                rotateClosed(findViewById(R.id.sales_order_show_items_icon))
                findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_items).collapse()
            }
        }
        findViewById<TextView>(R.id.sales_order_show_payments_label).let {
            it.setOnClickListener {
                if (findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).currentPosition
                    == findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).closePosition) {
                    rotateOpen(findViewById(R.id.sales_order_show_payments_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).expand()
                } else {
                    rotateClosed(findViewById(R.id.sales_order_show_payments_icon))
                    findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).collapse()
                }
            }
        }
        findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).let {
            it.setOnClickListener {
                rotateClosed(findViewById(R.id.sales_order_show_payments_icon))
                findViewById<ExpandableRelativeLayout>(R.id.sales_order_show_payments).collapse()
            }
        }
        //setup item recycler
        findViewById<RecyclerView>(R.id.sales_order_show_item_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.itemAnimator = DefaultItemAnimator()
            itemListAdapter = SalesOrderItemAdapter(this, null, false)
            // Clicks on a line go to showKitItemsDialog.
            itemListAdapter.clickHandler = this.showKitItemsDialog
            it.adapter = itemListAdapter
        }
        //setup payment recycler
        findViewById<RecyclerView>(R.id.sales_order_show_payment_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.itemAnimator = DefaultItemAnimator()
            paymentListAdapter = PaymentAdapter(this.applicationContext)
            it.adapter = paymentListAdapter
        }
    }

    private fun getStatusColor(status: String): Int {
        // Maps the status string back to SalesOrderStatus and picks its color; a string that
        // fromString does not map to QUOTE, ACCEPTED, PARTIAL or FULFILLED gives black.
        return when(SalesOrderStatus.fromString(status)) {
            SalesOrderStatus.QUOTE -> ContextCompat.getColor(this, R.color.sales_order_quote)
            SalesOrderStatus.ACCEPTED -> ContextCompat.getColor(this, R.color.sales_order_accepted)
            SalesOrderStatus.PARTIAL -> ContextCompat.getColor(this, R.color.sales_order_partial)
            SalesOrderStatus.FULFILLED -> ContextCompat.getColor(this, R.color.sales_order_fulfilled)
            else -> ContextCompat.getColor(this, R.color.black)
        }
    }

    private fun colorIn() {
        // Animates the action bar over 500 ms from the primary color to the status color,
        // redrawing the bar with each interpolated ARGB value, then records the status color as
        // current. The order's status must be non-null.
        val dalmetroColor = ContextCompat.getColor(this, R.color.dalmetroPrimaryColor)
        val dueColor = getStatusColor(salesOrder.salesOrderStatus!!.value)
        val colorAnimation: ValueAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            dalmetroColor,
            dueColor
        )
        colorAnimation.duration = 500 // milliseconds
        colorAnimation.addUpdateListener { animator ->
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    animator.animatedValue as Int
                )
            )
        }
        colorAnimation.start()
        currentTitleColor = dueColor
    }

    private fun colorOut() {
        // Reverse of colorIn, run from onPause so leaving the screen fades the bar back to the
        // primary color.
        val dueColor = getStatusColor(salesOrder.salesOrderStatus!!.value)
        val dalmetroColor = ContextCompat.getColor(this, R.color.dalmetroPrimaryColor)
        val colorAnimation: ValueAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            dueColor,
            dalmetroColor
        )
        colorAnimation.duration = 500 // milliseconds
        colorAnimation.addUpdateListener { animator ->
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    animator.animatedValue as Int
                )
            )
        }
        colorAnimation.start()
        currentTitleColor = dalmetroColor
    }

    private fun colorTo() {
        // Used after a status change while the screen is showing. Starting from currentTitleColor
        // avoids a jump: going from ACCEPTED to FULFILLED animates directly between those two
        // colors.
        val dueColor = getStatusColor(salesOrder.salesOrderStatus!!.value)
        val colorAnimation: ValueAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            currentTitleColor,
            dueColor
        )
        colorAnimation.duration = 500 // milliseconds
        colorAnimation.addUpdateListener { animator ->
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    animator.animatedValue as Int
                )
            )
        }
        colorAnimation.start()
        currentTitleColor = dueColor
    }

    private fun launchEmailDialog() {
        // The menu item stays disabled on success and is re-enabled by the dialog's dismiss
        // listener instead; on failure unlockUI re-enables it at once. The OnShowListener is
        // attached before show so the button handlers are replaced as the dialog appears.
        execute(api.getSalesOrderSettings(),
            lockUI = {sendEmailMenuItem?.isEnabled = false },
            unlockUI = { ok -> if (!ok) sendEmailMenuItem?.isEnabled = true },
            onSuccess =  { it ->
                val alertDialog = buildEmailDialog(it.email).also {
                    it.setOnShowListener(makeDialogOnShowListener(it))
                }
                alertDialog.show()
            })
    }

    /**
     * Builds five TextInputLayouts for To, CC, BCC, Subject and Body, each tagged with the
     * SendEmailPostBody constant for its field, and the send handler reads the values back by tag
     * rather than by position. To starts with the order's emails. Subject and Body come from the
     * template for the order's current status, with HTML converted to text and trimmed. CC and BCC
     * start empty.
     */
    private fun buildEmailDialog(emailTemplates: EmailContainer?): AlertDialog {
        val context = this
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.generic_send_email))
        // Inflated fresh for each dialog, so fields from an earlier dialog are not carried over;
        // the field then points at the newest dialog.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_email, null)
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT
            )

        val currentEmailTemplate = emailTemplates?.get(salesOrder.salesOrderStatus)
        var textInputEditText = TextInputEditText(context)
        textInputEditText.layoutParams = params
        textInputEditText.setHint(R.string.email_to)
        textInputEditText.setText(salesOrder.emails?:"")
        var textInputLayout = TextInputLayout(context)
        textInputLayout.layoutParams = params
        textInputLayout.addView(textInputEditText)
        textInputLayout.tag = SendEmailPostBody.TO
        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).addView(textInputLayout)

        textInputEditText = TextInputEditText(context)
        textInputEditText.layoutParams = params
        textInputEditText.setHint(R.string.email_cc)
        textInputLayout = TextInputLayout(context)
        textInputLayout.layoutParams = params
        textInputLayout.addView(textInputEditText)
        textInputLayout.tag = SendEmailPostBody.CC
        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).addView(textInputLayout)

        textInputEditText = TextInputEditText(context)
        textInputEditText.layoutParams = params
        textInputEditText.setHint(R.string.email_bcc)
        textInputLayout = TextInputLayout(context)
        textInputLayout.layoutParams = params
        textInputLayout.addView(textInputEditText)
        textInputLayout.tag = SendEmailPostBody.BCC
        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).addView(textInputLayout)

        textInputEditText = TextInputEditText(context)
        textInputEditText.layoutParams = params
        textInputEditText.setHint(R.string.email_subject)
        textInputEditText.setText(Util.fromHTML(currentEmailTemplate?.subject).trim())
        textInputLayout = TextInputLayout(context)
        textInputLayout.layoutParams = params
        textInputLayout.addView(textInputEditText)
        textInputLayout.tag = SendEmailPostBody.SUBJECT
        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).addView(textInputLayout)

        textInputEditText = TextInputEditText(context)
        textInputEditText.layoutParams = params
        textInputEditText.setHint(R.string.email_body)
        textInputEditText.setText(Util.fromHTML(currentEmailTemplate?.message).trim())
        textInputLayout = TextInputLayout(context)
        textInputLayout.layoutParams = params
        textInputLayout.addView(textInputEditText)
        textInputLayout.tag = SendEmailPostBody.BODY
        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).addView(textInputLayout)

        // Buttons get null listeners here only so that they exist. Their real handlers are set
        // after show, because the default click handling dismisses the dialog at once, while the
        // replaced handler keeps it open until the send call finishes.
        builder.setView(dialogView)
            .setPositiveButton(getText(R.string.email_send), null)          //set these lamdas to null, override later for onShow
            .setNegativeButton(getText(R.string.generic_simple_cancel), null)

        return builder.create()
    }

    private fun rotateOpen(view: View) {
        // Does not start a new rotation while one is still running, so repeated taps do not
        // restart the arrow mid-turn. Opening turns the arrow from 0 to -90 degrees.
        if (view.animation == null || view.animation.hasEnded()) {
            val animation =
                makeRotationAnimation(0.0f, -90.0f)
            view.startAnimation(animation)
        }
    }

    private fun rotateClosed(view: View) {
        if (view.animation == null || view.animation.hasEnded()) {
            val animation =
                makeRotationAnimation(-90.0f, 0.0f)
            view.startAnimation(animation)
        }
    }

    private fun makeRotationAnimation(from: Float, to: Float): RotateAnimation {
        // Rotates about the view's center, and fillAfter keeps the final angle after the animation
        // ends so the arrow stays turned.
        val animation = RotateAnimation(
            from,
            to,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        animation.duration = OPEN_CLOSE_ANIMATION_DURATION
        animation.fillAfter = true
        animation.interpolator = AccelerateDecelerateInterpolator()
        return animation
    }

    /**
     * Overrides the onClickListeners of the alert dialog's buttons once it is shown,
     * so the positive button sends the email from the entered fields.
     */
    private fun makeDialogOnShowListener(alertDialog: AlertDialog): DialogInterface.OnShowListener {
        return DialogInterface.OnShowListener {
            alertDialog.setCanceledOnTouchOutside(true)
            // Any dismissal, including a tap outside or a finished send, re-enables the Send email
            // menu item that launchEmailDialog left disabled.
            alertDialog.setOnDismissListener {
                sendEmailMenuItem?.isEnabled = true
            }
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    val postBody = SendEmailPostBody()
                    // The order number must be non-null; the !! throws otherwise.
                    postBody.orderNumber = salesOrder.number!!

                    val viewCount: Int =
                        (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).childCount
                    // Every child of send_email_layout must be a TextInputLayout with a String
                    // tag, as buildEmailDialog adds them. setByConst then stores each field's text
                    // under its tag, and an empty field sends an empty string.
                    if (viewCount > 0) {
                        var i = 0
                        while (i < viewCount) {
                            val inputLayout =
                                (dialogView?.findViewById(R.id.send_email_layout) as LinearLayout).getChildAt(i) as TextInputLayout
                            val tag = inputLayout.tag as String

                            postBody.setByConst(tag, inputLayout.editText?.text.toString())
                            i += 1
                        }
                    }
                    // The Send button is disabled while the request runs. When the request
                    // finishes, the dialog is dismissed whether or not it succeeded; on failure
                    // the button is re-enabled first.
                    execute(api.sendEmail(postBody),
                        lockUI = { alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false },
                        unlockUI = { ok ->
                            if (!ok) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            alertDialog.dismiss()
                        },
                        onSuccess = {})
                }

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener {
                    // Cancel only dismisses the dialog, which runs the dismiss listener above.
                    alertDialog.dismiss()
                }
        }
    }
}
