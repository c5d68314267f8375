/*
 * Loads the signed-in or impersonated user and company from stored JSON into DalmetroApplication,
 * builds a navigation drawer from the Module entries, and swaps module fragments into
 * content_frame as entries are picked. onCreate must fill those globals before setupNavDrawer
 * runs, because the header, the item greying, the footer and the default module all read them.
 * Drawer clicks go through navClickListener to selectNavItem, which leaves the activity for logout
 * or return-to-primary-account and otherwise replaces the fragment. getFragment picks a
 * paid-feature placeholder when the company's access level is outside the module's plan.
 * selectedModule tracks the highlighted entry across these paths.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dalmetro.boxstormmobile.api.BxActivity
import com.dalmetro.boxstormmobile.dalmetro_objects.User
import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant
import com.dalmetro.boxstormmobile.constants.Module
import com.dalmetro.boxstormmobile.constants.NavMenuType
import com.dalmetro.boxstormmobile.constants.PaymentPlan
import com.dalmetro.boxstormmobile.fragments.CustomerFragment
import com.dalmetro.boxstormmobile.fragments.GlobalUsersFragment
import com.dalmetro.boxstormmobile.fragments.SalesOrderFragment
import com.dalmetro.boxstormmobile.fragments.ScanFragment
import com.dalmetro.boxstormmobile.fragments.VendorFragment
import com.dalmetro.boxstormmobile.util.DrawableHelper
import com.dalmetro.boxstormmobile.viewmodels.HomeViewModel
import com.dalmetro.boxstormmobile.viewmodels.ScanViewModel
import com.melravex.interfaceutil.InterfaceUtil
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile

/**
 * The home screen holds the navigation drawer and swaps module fragments into content_frame. The
 * user and company must be loaded into DalmetroApplication before the drawer is built.
 */
class HomeActivity: BxActivity() {
    companion object {
        /**
         * Tag of the sticky subscription footer; navClickListener matches it to open the billing
         * page in a browser instead of a module.
         */
        private const val FOOTER_TAG = "FreeTrial"
    }

    /**
     * Kept as a field because makeNavModule adds divider items to it directly while setupNavDrawer
     * is still filling the list.
     */
    private lateinit var drawerBuilder: DrawerBuilder
    /**
     * Assigned only in setupNavDrawer, so any use before onCreate reaches that call throws.
     */
    lateinit var drawer: Drawer
    /**
     * Null until setupNavDrawer falls back to the default module; afterwards it holds the last
     * module picked or highlighted.
     */
    private var selectedModule: Module? = null

    lateinit var preferences: PreferenceManager

    /**
     * Created on first access and scoped to this activity, so it outlives configuration changes.
     */
    val scanModel: ScanViewModel by lazy {
        ViewModelProviders.of(this).get(ScanViewModel::class.java)
    }

    val homeModel: HomeViewModel by lazy {
        ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    /**
     * Returning true for every item marks the click as consumed, so the drawer stays open unless a
     * branch closes it; only the module branch does.
     */
    private val navClickListener = Drawer.OnDrawerItemClickListener { _, _, drawerItem ->
        when(drawerItem.tag)
        {
            // The footer opens an external page and leaves selectedModule and the content fragment
            // unchanged.
            FOOTER_TAG -> {
                val upgradePage = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.stockhub.example/admin/billing"))
                startActivity(upgradePage)
            }
            // Help center records the selection but shows an external page rather than a fragment.
            Module.HELP_CENTER -> {
                selectedModule = drawerItem.tag as Module
                val helpCenterPage = Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.help_center_url)))
                startActivity(helpCenterPage)
            }
            else -> {
                // Every other item reaching here is cast to Module; passing false for firstTime
                // puts the fragment change on the back stack.
                selectedModule = drawerItem.tag as Module
                selectNavItem(selectedModule ?: getDefaultModule(), false)
                drawer.closeDrawer()
            }
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences = PreferenceManager(this)

        val gson = Gson()

        // An executor user is acting as another account, so the executor copies of user and
        // company are loaded instead of the primary ones; both branches fill the same globals.
        if(!preferences.isExecutorUser) {
            val userString: String = preferences.user
            val companyString: String = preferences.company
            DalmetroApplication.user = gson.fromJson(userString, User::class.java)
            DalmetroApplication.username = DalmetroApplication.user.email
            DalmetroApplication.company = gson.fromJson(companyString, CompanyTenant::class.java)
        } else {
            val userString: String = preferences.executorUser
            val companyString: String = preferences.executorCompany
            DalmetroApplication.user = gson.fromJson(userString, User::class.java)
            DalmetroApplication.username = DalmetroApplication.user.email
            DalmetroApplication.company = gson.fromJson(companyString, CompanyTenant::class.java)
        }

        // The layout must be set before the toolbar and drawer look up views in it.
        setContentView(R.layout.activity_home)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setupNavDrawer()

        // Only on a fresh start; after recreation the fragment manager restores the fragment in
        // content_frame, and adding the default again would duplicate it.
        if(savedInstanceState == null) {
            selectNavItem(getDefaultModule(), true)
        }
    }

    /**
     * A single profile with the user's name and email; clicking the header opens USER_INFO like a
     * drawer item and closes the drawer.
     */
    private fun makeNavHeader(): AccountHeader {
        return AccountHeaderBuilder().
                withActivity(this).
                withHeaderBackground(R.color.dalmetroAccentColor).
                withProfileImagesVisible(false).
                withSelectionListEnabled(false).  // no account selection list
                withOnAccountHeaderSelectionViewClickListener ({
                    _: View, _: IProfile<*> ->
                    selectNavItem(Module.USER_INFO, false)
                    drawer.closeDrawer()
                    true
                }).
                addProfiles(
                    ProfileDrawerItem().
                            withName(DalmetroApplication.user.fullName).
                            withEmail(DalmetroApplication.username)
                    ).build()
    }

    /**
     * Modules outside the company's plan stay in the list and remain clickable but are greyed;
     * getFragment then shows the paid placeholder for them.
     */
    private fun makeNavModule(module: Module): PrimaryDrawerItem {
        val drawerIcon = DrawableHelper.withContext(this).
                withDrawable(module.iconID).
                withColor(R.color.dalmetroAccentColor)

        val navItem = PrimaryDrawerItem().withName(getString(module.nameRID)).withTag(module)

        val paymentPlan: PaymentPlan = module.paymentPlan
        if(!paymentPlan.allowed(DalmetroApplication.company!!.accessLevel)) {
            navItem.withTextColor(ContextCompat.getColor(applicationContext, R.color.transparent_grey))
            navItem.withIconColor(ContextCompat.getColor(applicationContext, R.color.transparent_grey))
            drawerIcon.withColor(R.color.transparent_grey)
        }

        // The tint is taken here, so the colour switch to grey above must come before this line.
        navItem.withIcon(drawerIcon.tint().get())

        // add a divider before this module if it is the first one after a section
        if(module.firstAfterSection) drawerBuilder.addDrawerItems(DividerDrawerItem())

        return navItem
    }

    /**
     * Like makeNavModule but indented to level 2 with a tab prefix and no divider; the plain icon
     * set here is replaced by the tinted one below.
     */
    private fun makeNavSubModule(module: Module): PrimaryDrawerItem {
        val drawerIcon = DrawableHelper.withContext(this).
                withDrawable(module.iconID).
                withColor(R.color.dalmetroAccentColor)

        val navItem = PrimaryDrawerItem().
                withName("\t" + getString(module.nameRID)).
                withIcon(module.iconID).
                withTag(module).
                withLevel(2)

        val paymentPlan: PaymentPlan = module.paymentPlan

        if(!paymentPlan.allowed(DalmetroApplication.company!!.accessLevel)) {
            navItem.withTextColor(ContextCompat.getColor(applicationContext, R.color.transparent_grey))
            navItem.withIconColor(ContextCompat.getColor(applicationContext, R.color.transparent_grey))
            drawerIcon.withColor(R.color.transparent_grey)
        }

        navItem.withIcon(drawerIcon.tint().get())

        return navItem
    }

    /**
     * Section headers are disabled rather than greyed when the plan does not allow them.
     */
    private fun makeNavSectionHeader(module: Module): SectionDrawerItem {
        return SectionDrawerItem().
                withName(getString(module.nameRID)).
                withEnabled(module.paymentPlan.allowed(DalmetroApplication.company!!.accessLevel)).withTag(module)
    }

    /**
     * Order matters: the header needs the user, items need the company, and the footer and
     * selection need the built drawer.
     */
    private fun setupNavDrawer() {
        val accountHeader = makeNavHeader()
        drawerBuilder = DrawerBuilder().withActivity(this).withToolbar(findViewById<Toolbar>(R.id.toolbar)).withAccountHeader(accountHeader)

        // An uninitialized property hit while adding items is reported in an indefinite snackbar;
        // the drawer is still built with the items added before the failure.
        try {
            // Add all modules to the nav drawer
            for (module in Module.values()) {
                // Don't add the Executor module if this isn't an Executor
                if(module == Module.EXECUTOR && !preferences.isExecutor && !preferences.isExecutorUser) continue
                // Global users is shown only to executors, and return-to-primary only while acting
                // as another account.
                if(module == Module.GLOBAL_USERS && !preferences.isExecutor) continue
                if(module == Module.RETURNTOPRIMARYACCOUNT && !preferences.isExecutorUser) continue

                // make an item based on what type of item it is.
                when (module.entryType) {
                    NavMenuType.MODULE -> drawerBuilder.addDrawerItems(makeNavModule(module))
                    NavMenuType.SUB_MODULE -> drawerBuilder.addDrawerItems(makeNavSubModule(module))
                    NavMenuType.SECTION_HEADER -> drawerBuilder.addDrawerItems(makeNavSectionHeader(module))
                    NavMenuType.NONE -> { }
                }
            }
        }
        catch(uninitializedException: UninitializedPropertyAccessException) {
            val rootView = findViewById<View>(R.id.content_frame)
            val errorMsg = this.getString(R.string.error_fetch_company)
            val dismissBtnMsg = this.getString(R.string.generic_simple_confirmation)
            //show error against root layout
            val snackbar = Snackbar.make(rootView, errorMsg, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(dismissBtnMsg) { _ ->
                        snackbar.dismiss()
                    }.show()
        }

        // The click listener has to be attached before build to take effect.
        drawer = drawerBuilder.withOnDrawerItemClickListener(navClickListener).build()

        // Keeps an earlier selection if one exists, otherwise the plan-based default.
        selectedModule = selectedModule ?: getDefaultModule()

        drawer.addStickyFooterItem(getSubscriptionFooter(DalmetroApplication.company!!))

        // Passing false highlights the entry without firing navClickListener, so no fragment is
        // loaded a second time.
        drawer.setSelection(drawer.getDrawerItem(selectedModule), false)
    }

    /**
     * The footer text comes from the company's plan info; its tag routes clicks to the billing
     * page.
     */
    private fun getSubscriptionFooter(company: CompanyTenant): PrimaryDrawerItem {
        // Package up our footer data for display
        return PrimaryDrawerItem()
                .withName(company.getPlanInfo(applicationContext))
                .withTag(FOOTER_TAG)
    }

    /**
     * Updates only the highlight and selectedModule, without replacing the fragment or firing the
     * listener.
     */
    fun setActiveNavItem(module: Module) {
        selectedModule = module
        val drawerItem = drawer.getDrawerItem(module)
        drawer.setSelection(drawerItem, false)
    }

    /**
     * firstTime is true only from onCreate, so the first fragment is not on the back stack and
     * Back then leaves the activity instead of showing an empty frame.
     */
    fun selectNavItem(module: Module, firstTime: Boolean) {
        if(module == Module.LOGOUT) {
            logout()
            return
        }

        if(module == Module.RETURNTOPRIMARYACCOUNT) {
            returnToPrimaryAccount()
            return
        }

        val fragment: Fragment = getFragment(module)

        val transaction = supportFragmentManager.beginTransaction()

        // replace removes whatever fragment is in content_frame; the tag is the fragment's class
        // name.
        transaction.replace(R.id.content_frame, fragment, fragment.javaClass.toString())

        if(!firstTime) {
            transaction.addToBackStack(null)
        }

        transaction.commit()

        title = getString(module.nameRID)
    }

    /**
     * Access is checked before the module switch, so a module outside the plan always gets the
     * placeholder. Allowed modules with no case here, such as EXECUTOR, fall back to ItemFragment.
     */
    private fun getFragment(module: Module): Fragment {
        // Check permission if user has access to feature
        if(module.paymentPlan.allowed(DalmetroApplication.company!!.accessLevel)) {
            return when(module) {
                Module.GLOBAL_USERS -> GlobalUsersFragment()
                Module.USER_INFO -> UserInfoFragment()
                Module.DASHBOARD -> DashboardFragment()
                Module.ITEMS -> ItemFragment()
                Module.SCAN -> ScanFragment()
                Module.SALES_ORDERS -> SalesOrderFragment()
                Module.VENDORS -> VendorFragment()
                Module.CUSTOMERS -> CustomerFragment()
                Module.APP_INFO -> AppInfoFragment()
                Module.MORE_FEATURES -> MoreFeaturesFragment()
                else -> ItemFragment()
            }
        }
        else {
            // user does not have access to this feature, return the "paid" fragment
            val fragment = PaidFeatureFragment()

            val args = Bundle()
            // Enum values are serializable, so the requested module travels in the arguments under
            // the key "module".
            args.putSerializable("module", module)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Only a company whose access level equals ULTIMATE's gets DASHBOARD; every other level gets
     * ITEMS.
     */
    private fun getDefaultModule(): Module {
        return if(DalmetroApplication.company!!.accessLevel == PaymentPlan.ULTIMATE.accessLevel)
            Module.DASHBOARD
        else
            Module.ITEMS
    }

    private fun logout() {
        val loginActivity = Intent(this, LoginActivity::class.java)
        // The new-task and clear-top flags plus finish drop this activity; AUTO_LOGIN false shows
        // the login form rather than logging in again.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        loginActivity.putExtra("AUTO_LOGIN", false)
        startActivity(loginActivity)
        finish()
    }

    /**
     * Restores the primary user and company from the stored JSON, puts the logged-in token back as
     * apiToken, and sets the flags to executor and not impersonating. It then restarts
     * HomeActivity so setupNavDrawer runs again with those flags, showing EXECUTOR and hiding
     * RETURNTOPRIMARYACCOUNT.
     */
    private fun returnToPrimaryAccount() {
        val gson = Gson()

        // grab user
        val userString: String = preferences.user
        val companyString: String = preferences.company
        val tempUser:User = gson.fromJson(userString, User::class.java)
        val tempCompany:CompanyTenant = gson.fromJson(companyString, CompanyTenant::class.java)

        preferences.apiToken = preferences.loggedInApiToken
        preferences.isExecutor = true
        preferences.isExecutorUser = false

        DalmetroApplication.user = tempUser
        DalmetroApplication.username = DalmetroApplication.user.email
        DalmetroApplication.company = tempCompany

        val home = Intent(this, HomeActivity::class.java)
        startActivity(home)
        finish()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first, then pops module fragments, and only finishes the
        // activity once the back stack is empty.
        when {
            drawer.isDrawerOpen -> drawer.closeDrawer()
            supportFragmentManager.backStackEntryCount == 0 -> super.onBackPressed()
            else -> supportFragmentManager.popBackStack()
        }
    }

    /**
     * Hides the soft keyboard each time the options menu is created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Hide keyboard
        InterfaceUtil.hideKeyboard(this)

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        return super.onCreateOptionsMenu(menu)
    }
}
