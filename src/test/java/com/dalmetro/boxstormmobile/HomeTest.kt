/*
 * Drives HomeActivity's navigation drawer and the screens it opens, using the AppTest helpers
 * against the stub server. Each test signs in, sometimes changes the company on the server (plan,
 * purchase orders, executor rights, a new EULA), then launches home and checks which fragment the
 * content frame shows, which intents start and what the stored user and tokens hold. Drawer
 * selections fire their click handling, and pending fragment transactions are run before the
 * screen is checked.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderItem
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderPoint
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.fragments.GlobalUsersFragment
import com.dalmetro.boxstormmobile.fragments.SalesOrderFragment
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    /**
     * Selects the module's drawer item with its click handling fired; the condition runs pending
     * transactions and is always true, so the wait idles the main looper once and returns.
     */
    private fun HomeActivity.open(module: Module) {
        drawer.setSelection(drawer.getDrawerItem(module), true)
        waitFor("${module.name}") { supportFragmentManager.executePendingTransactions(); true }
    }

    /**
     * The fragment now in the content frame; the test fails if there is none.
     */
    private fun HomeActivity.shown() = supportFragmentManager.findFragmentById(R.id.content_frame)!!

    @Test
    fun drawerGreysTheModulesOutsideThePlanAndOpensThePaidFeatureScreenForThem() {
        signIn()
        val first = launch(HomeActivity::class.java).get()
        // Back on the first screen shown finishes the activity.
        first.onBackPressed()
        assertTrue(first.isFinishing)
        val home = launch(HomeActivity::class.java).get()
        // A free plan starts on the item list.
        assertTrue(home.shown() is ItemFragment)
        // Only drawer items tagged with a Module are kept, in drawer order; the executor-only
        // modules are absent for a normal user.
        val names = home.drawer.drawerItems.mapNotNull { (it.tag as? Module)?.name }
        assertEquals(listOf("DASHBOARD", "ITEMS", "SCAN", "PURCHASING", "VENDORS", "SALES", "SALES_ORDERS", "CUSTOMERS", "HELP_CENTER",
            "MORE_FEATURES", "APP_INFO", "LOGOUT"), names)
        val grey = ContextCompat.getColor(context, R.color.transparent_grey)
        // Modules outside the plan get the grey text colour, and modules in it get no colour.
        assertEquals(grey, (home.drawer.getDrawerItem(Module.VENDORS) as PrimaryDrawerItem).textColor?.colorInt)
        assertNull((home.drawer.getDrawerItem(Module.SCAN) as PrimaryDrawerItem).textColor)
        assertTrue(allTexts(home.drawer.stickyFooter).contains("Free plan, 1 user"))

        // Customers is outside the free plan, so it opens the paid-feature screen, whose upgrade
        // button starts a view intent.
        home.open(Module.CUSTOMERS)
        assertTrue(home.shown() is PaidFeatureFragment)
        assertTrue(home.text(R.id.paid_feature_summary).startsWith("Customers are part of the Pro plan"))
        home.click(R.id.paid_feature_upgrade)
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)

        // Help center starts the browser intent and leaves the paid-feature screen shown.
        home.open(Module.HELP_CENTER)
        assertEquals(context.getString(R.string.help_center_url), nextStarted()!!.dataString)
        assertTrue(home.shown() is PaidFeatureFragment)

        home.drawer.openDrawer()
        // Back closes the open drawer first, then returns to the item list, and only then finishes
        // the activity.
        home.onBackPressed()
        assertFalse(home.drawer.isDrawerOpen)
        home.onBackPressed()
        waitFor("the item list") { home.shown() is ItemFragment }
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aPaidCompanyStartsOnTheDashboardWhoseRowsOpenOrdersAndItemsToReorder() {
        signIn()
        // Raising the access level makes the dashboard the start screen.
        paidPlan()
        val shelf = api.getLocationByName("Main Warehouse|Aisle 1").execute().body()!!.list!!.first()
        val each = api.getUOMs().execute().body()!!.list!!.first { it.name == "Each" }
        // Widget is created directly so its reorder point at the shelf can carry both a minimum
        // and a maximum.
        api.createItem(Item().apply {
            name = "Widget"
            itemType = com.dalmetro.boxstormmobile.constants.ItemType.INVENTORY
            defaultUom = each
            reorderPointList = listOf(ReorderPoint().apply { locationId = shelf.id; min = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(5); max = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(20) })
        }).execute()
        val widget = api.getItemByName("Widget").blockingFirst().list!!.single()
        val storefront = location("Storefront")
        // Gadget gets a reorder point at the storefront with a minimum of 1.
        newItem("Gadget") { reorderPointList = listOf(ReorderPoint().apply { locationId = storefront.id; min = com.dalmetro.boxstormmobile.dalmetro_objects.Quantity(1) }) }
        // Purchase orders are made in the web app: one open, one partly received, both bringing widgets to the reorder location.
        listOf("Open" to location("Main Warehouse|Aisle 1|Shelf A"), "Partial" to shelf).forEach { (status, at) ->
            server.table("owner@example.com", "purchase_order").add(com.google.gson.JsonParser.parseString("""{"purchaseOrderStatus": "$status",
                "locationId": ${at.id}, "purchaseOrderItemList": [{"itemId": ${widget.id}, "quantity": 8, "quantityFulfilled": 3}]}""").asJsonObject)
        }
        val home = launch(HomeActivity::class.java).get()
        assertTrue(home.shown() is DashboardFragment)
        val list = home.findViewById<ListView>(R.id.dashboard_list_view)
        // Thirteen rows: three headers, each followed by a total and one row per location or
        // status.
        waitFor("the stats") { list.adapter?.count == 13 }
        val rows = (0 until list.adapter.count).map { allTexts(list.adapter.getView(it, null, list)) }
        // Each reorder location lists one item: Widget at the shelf and Gadget at the storefront.
        assertEquals(listOf("ITEMS TO REORDER", "Total 2", "Main Warehouse|Aisle 1 1", "Storefront 1", "OPEN SALES ORDERS", "Total 0", "Accepted 0",
            "Partial 0", "Quote 0", "OPEN PURCHASE ORDERS", "Total 2", "Open 1", "Partial 1"), rows)

        // A row whose location was renamed since the stats loaded finds no location: nothing opens and the spinner stops.
        server.table("owner@example.com", "location").single { it.get("id").asInt == storefront.id }.addProperty("displayName", "Shopfront")
        list.adapter.getView(3, null, list).performClick()
        // Waits for the spinner to stop, since the failed lookup opens nothing the test could wait
        // for.
        waitFor("the lookup") { !home.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.dashboard_refresh_container).isRefreshing }
        // peek leaves the intent queue as it is, so the next row's intent is still read first.
        assertNull(shadowOf(home).peekNextStartedActivity())

        // The shelf's row.
        list.adapter.getView(2, null, list).performClick()
        waitFor("the reorder list") { shadowOf(home).peekNextStartedActivity() != null }
        val reorder = nextStarted()!!
        assertEquals(ReorderItemsActivity::class.java.name, reorder.component!!.className)
        assertEquals(shelf.id, (reorder.getSerializableExtra("LOCATION") as Location).id)
        val items = reorder.getSerializableExtra("REORDER_ITEMS") as Array<*>
        assertEquals("Widget", (items.single() as ReorderItem).itemName)
        // Both orders count, the one at Shelf A as well as the one at the shelf: 8 − 3 from each
        // gives 10.
        assertEquals(10f, (items.single() as ReorderItem).onPO)
        val screen = launch(ReorderItemsActivity::class.java, reorder).get()
        // The first word of the first row is the item name.
        assertEquals("Widget", allTexts(screen.findViewById<ListView>(R.id.reorder_items_list).let { it.adapter.getView(0, null, it) }).substringBefore(" "))

        // The Accepted row opens the sales orders with that status already chosen in the filter.
        list.adapter.getView(6, null, list).performClick()
        waitFor("the sales orders") { home.shown() is SalesOrderFragment }
        waitFor("the status filter") { home.findViewById<android.widget.Spinner>(R.id.sales_orders_status_filter).selectedItem == "Accepted" }
    }

    @Test
    fun userInfoAppInfoAndMoreFeaturesShowTheirPages() {
        signIn()
        val home = launch(HomeActivity::class.java).get()
        // Selected directly, then waited on until the fragment is shown.
        home.drawer.setSelection(home.drawer.getDrawerItem(Module.APP_INFO), true)
        waitFor("app info") { home.shown() is AppInfoFragment }
        assertEquals("owner@example.com", home.text(R.id.settings_username))
        assertEquals("1.11.0 (67)", home.text(R.id.settings_version))

        home.open(Module.MORE_FEATURES)
        assertTrue(allTexts(home.findViewById(R.id.fragment_content_container)).contains("Purchase orders"))

        // Tapping the drawer's account header opens the user info page.
        home.findViewById<android.view.View>(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).performClick()
        waitFor("user info") { home.shown() is UserInfoFragment }
        val info = allTexts(home.findViewById(R.id.fragment_content_container))
        assertTrue(info, info.startsWith("Pat Owner owner@example.com Time Zone"))
        assertTrue(info, info.contains("Default Location Main Warehouse"))
    }

    @Test
    fun logOutReturnsToTheLoginScreenWithoutLoggingInAgain() {
        signIn()
        val home = launch(HomeActivity::class.java).get()
        home.open(Module.LOGOUT)
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logging out turns automatic login off, so the login screen does not sign straight back
        // in.
        assertFalse(login.getBooleanExtra("AUTO_LOGIN", true))
        assertTrue(home.isFinishing)
    }

    @Test
    fun anExecutorSearchesTheUsersSignsInAsOneAndReturns() {
        // Two more companies plus the owner's own account make three users in the list.
        register("ann@example.com", company = "Ann's Antiques")
        register("bob@example.com", company = "Bob's Bikes")
        signIn()
        // The server and the stored preference both have to mark the user as an executor.
        server.makeExecutor("owner@example.com")
        prefs.isExecutor = true
        val home = launch(HomeActivity::class.java).get()
        home.open(Module.GLOBAL_USERS)
        assertTrue(home.shown() is GlobalUsersFragment)
        val users = home.findViewById<RecyclerView>(R.id.customers_customer_list)
        waitFor("the users") { users.adapter!!.itemCount == 3 }
        // "bikes" matches "Bob's Bikes", so the search ignores case.
        home.type(R.id.customers_search_input, "bikes")
        waitFor("the search") { users.adapter!!.itemCount == 1 }
        assertTrue(users.rowTexts().single().contains("Bob's Bikes"))

        users.getChildAt(0).performClick()
        // The first tap confirms signing in as that user; the warning dialog follows, and the
        // second tap restarts home.
        tapDialogButton()
        waitFor("the warning") { dialogText().contains("signed in to Bob's Bikes") }
        // Set before the second tap.
        assertTrue(prefs.isExecutorUser)
        tapDialogButton()
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)

        val asBob = launch(HomeActivity::class.java).get()
        // The new home runs as Bob's user and company.
        assertEquals("bob@example.com", DalmetroApplication.user.email)
        assertEquals("Bob's Bikes", DalmetroApplication.company!!.name)
        // Returning to the primary account restarts home as the owner and puts the logged-in token
        // back as the current one.
        asBob.open(Module.RETURNTOPRIMARYACCOUNT)
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(asBob.isFinishing)
        assertEquals("owner@example.com", DalmetroApplication.user.email)
        assertEquals(prefs.loggedInApiToken, prefs.apiToken)
        assertFalse(prefs.isExecutorUser)
    }

    @Test
    fun aNewUserAcceptsTheEulaAndKeepsTheToken() {
        register("owner@example.com")
        val login = launch(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("AUTO_LOGIN", false)).get()
        // The new EULA is set on the server after the screen is open and before the login request.
        server.newEula("owner@example.com")
        login.type(R.id.login_username, "owner@example.com")
        login.type(R.id.login_password, "secret")
        login.click(R.id.login_login)
        waitFor("the EULA") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        // Cancelling the EULA does not log in and re-enables the button for another try.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(login.findViewById<android.widget.Button>(R.id.login_login).isEnabled)
        login.click(R.id.login_login)
        waitFor("the EULA again") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Accepting logs in.
        tapDialogButton()
        waitFor("home") { login.isFinishing }
        // The token is kept after acceptance, and the server accepts it for the company request.
        assertEquals(prefs.apiToken, prefs.loggedInApiToken)
        assertEquals(200, api.getCompany().execute().code())
    }
}
