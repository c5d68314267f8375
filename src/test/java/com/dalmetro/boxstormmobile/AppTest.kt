package com.dalmetro.boxstormmobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmetro.boxstormmobile.api.DalmetroAPI
import com.dalmetro.boxstormmobile.api.DalmetroAPIService
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.User
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant
import com.dalmetro.boxstormmobile.fragments.LocationPickerDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * Each test gets its own replacement server, and the app's server setting points at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val context: DalmetroApplication get() = RuntimeEnvironment.getApplication() as DalmetroApplication
    val prefs get() = PreferenceManager(context)
    val api: DalmetroAPIService get() = DalmetroAPI.getAPI(context)

    @Before
    fun startServer() {
        server = StubServer().start()
        // A device starts the manifest's content providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        prefs.serverUrl = server.url
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs the main looper until the condition holds; requests and debounced searches run on other threads.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper for a while, for an answer that changes nothing a test could wait for.
     */
    fun settle() {
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    /**
     * Registers a company through the server's sign-up endpoint and signs its user in as LoginFragment does.
     */
    fun signIn(email: String = "owner@example.com", password: String = "secret", company: String = "Acme Supply"): User {
        register(email, password, company)
        val auth = api.authenticate(mapOf("username" to email, "password" to password)).execute().body()!!
        prefs.apiToken = auth.apitoken
        prefs.loggedInApiToken = auth.apitoken
        prefs.user = Gson().toJson(auth.user)
        prefs.isFirstTimeLaunch = false
        reloadCompany()
        return auth.user
    }

    fun register(email: String, password: String = "secret", company: String = "Acme Supply") {
        api.register(mapOf("nameFirst" to "Pat", "nameLast" to "Owner", "email" to email, "password" to password,
            "companyName" to company, "companyPhone" to "555-0100", "country" to "Canada", "eulaAccepted" to "true")).execute()
    }

    /**
     * Reads the company again, after a test changed its plan on the server.
     */
    fun reloadCompany() {
        val company = api.getCompany().execute().body()!!
        prefs.company = Gson().toJson(company)
        DalmetroApplication.company = company
        DalmetroApplication.user = Gson().fromJson(prefs.user, User::class.java)
    }

    fun paidPlan(email: String = "owner@example.com") {
        server.company(email).addProperty("accessLevel", 4)
        reloadCompany()
    }

    fun location(displayName: String) = api.getLocationByName(displayName).execute().body()!!.list!!.first()

    /**
     * Creates an item through the app's API client, as the item editor would, and gives it back as stored.
     */
    fun newItem(name: String, type: ItemType = ItemType.INVENTORY, edit: Item.() -> Unit = {}): Item {
        val item = Item().apply {
            this.name = name
            itemType = type
            defaultUom = api.getUOMs().execute().body()!!.list!!.first { it.name == "Each" }
            edit()
        }
        api.createItem(item).execute()
        return api.getItemByName(name).blockingFirst().list!!.first()
    }

    fun addStock(item: Item, at: Location, qty: Int) {
        val each = item.defaultUom!!
        api.createInventoryEvent(InventoryEvent(item, InventoryEventType.ADD, Quantity(qty), each, at, hashMapOf(), null, null)).execute()
    }

    /**
     * The camera scanner a screen holds in its codeScanner field.
     */
    fun scanner(holder: Any) = holder.javaClass.getDeclaredField("codeScanner").apply { isAccessible = true }.get(holder) as com.budiyev.android.codescanner.CodeScanner

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(context, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /**
     * Opens the screen the starter asked a result of, lets the test use it, and hands its result back to the
     * starter, as Android does.
     */
    fun <T : Activity> returnFrom(starter: Activity, type: Class<T>, use: (T) -> Unit): T {
        waitFor("${type.simpleName} to start") { shadowOf(starter).peekNextStartedActivityForResult() != null }
        val started = shadowOf(starter).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        val screen = launch(type, started.intent).get()
        use(screen)
        waitFor("${type.simpleName} to finish") { screen.isFinishing }
        shadowOf(starter).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    fun picker(activity: androidx.fragment.app.FragmentActivity, fragments: androidx.fragment.app.FragmentManager = activity.supportFragmentManager): LocationPickerDialogFragment {
        waitFor("the picker") { (fragments.findFragmentByTag("Recycler Dialog") as? LocationPickerDialogFragment)?.view != null }
        return fragments.findFragmentByTag("Recycler Dialog") as LocationPickerDialogFragment
    }

    /**
     * Picks a location in the open picker by typing its name into the picker's search.
     */
    fun pick(picker: LocationPickerDialogFragment, name: String) {
        val list = picker.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the locations") { list.adapter!!.itemCount > 0 }
        picker.searchView!!.setQuery(name, false)
        fun row() = list.rowTexts().map { it.substringBefore(" Qty:") }.indexOfFirst { it == name || it.endsWith("->$name") }
        waitFor("$name") { row() >= 0 }
        list.clickRow(row())
    }

    fun ListView.rows() = (0 until adapter.count).map { allTexts(adapter.getView(it, null, this)) }

    fun ListView.clickRow(text: String) {
        val row = rows().indexOfFirst { it.contains(text) }
        performItemClick(adapter.getView(row, null, this), row, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.type(id: Int, text: String) {
        when (val view = findViewById<View>(id)) {
            is TextInputLayout -> view.editText!!.setText(text)
            else -> (view as EditText).setText(text)
        }
    }

    /**
     * Gives a field the focus, as a tap does; Robolectric keeps the activity's current focus apart from the views'.
     */
    fun Activity.focus(id: Int): EditText = findViewById<EditText>(id).also {
        it.requestFocus()
        shadowOf(this).setCurrentFocus(it)
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun RecyclerView.rowTexts(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
        return (0 until childCount).map { row -> allTexts(getChildAt(row)) }
    }

    fun RecyclerView.clickRow(row: Int) {
        rowTexts()
        getChildAt(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun allTexts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).map { allTexts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }

    /**
     * Taps a button of the dialog shown last, framework or AppCompat.
     */
    fun tapDialogButton(which: Int = android.content.DialogInterface.BUTTON_POSITIVE) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogText(): String = allTexts(ShadowDialog.getLatestDialog().window!!.decorView)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun nextStarted(): Intent? = shadowOf(context).nextStartedActivity
}
