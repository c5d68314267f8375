/*
 * Wraps one private SharedPreferences file in typed properties covering launch and login flags,
 * saved credentials, tokens, company and user identifiers, executor settings, and sales order and
 * item list filters. Every getter reads straight from the file with a fixed default, so a key that
 * was never written yields that default. Every setter writes through one editor made at
 * construction and commits at once, so values persist before the setter returns. Enum options are
 * stored as their toString text and mapped back by matching against each constant, with any
 * unknown or missing text falling to a fixed constant.
 */
package com.dalmetro.boxstormmobile

import android.content.Context
import android.content.SharedPreferences

import com.dalmetro.boxstormmobile.constants.DateRange
import com.dalmetro.boxstormmobile.constants.ItemSortType
import com.dalmetro.boxstormmobile.constants.SalesOrderSortType

class PreferenceManager(val context : Context) {
    /**
     * Any instance built from the same context reads and writes this same file, so instances see
     * each other's committed values.
     */
    private val PREFERENCE_FILE_NAME: String = "dalmetroPreferences"

    private val IS_FIRST_TIME_LAUNCH : String = "isFirstTimeLaunch"
    private val DO_AUTO_LOGIN : String = "doAutoLogin"
    private val REMEMBER_LOGIN_INFORMATION : String = "rememberLoginInformation"

    private val USERNAME : String = "username"
    private val PASSWORD : String = "password"
    private val API_TOKEN : String = "apiToken"
    private val LOGGED_IN_API_TOKEN : String = "loggedInApiToken"
    private val COMPANY : String = "company"
    private val USER : String = "user"
    private val IS_EXECUTOR : String = "isExecutor"
    private val EXECUTOR_USER : String = "executorUser"
    private val EXECUTOR_USER_NAME : String = "executorUserName"
    private val EXECUTOR_COMPANY : String = "executorCompany"
    private val IS_EXECUTOR_USER : String = "isExecutorUser"

    private val SALES_ORDER_STATUS_OPTION : String = "salesOrderStatusOption"
    private val SALES_ORDER_DATE_OPTION : String = "salesOrderDateOption"
    private val SALES_ORDER_SORT_OPTION : String = "salesOrderSortOption"
    private val ITEM_SORT_OPTION : String = "itemSortOption"
    private val SERVER_URL : String = "serverUrl"

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is shared by all setters; each setter puts its key and commits immediately, and
     * commit writes synchronously, with its success result ignored.
     */
    private val preferenceEditor: SharedPreferences.Editor = preferences.edit()
    /**
     * Defaults to true, so it reads true until some code stores false.
     */
    var isFirstTimeLaunch : Boolean
        get() = preferences.getBoolean(IS_FIRST_TIME_LAUNCH, true)
        set(isFirstTimeLaunch) {
            preferenceEditor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTimeLaunch)
            preferenceEditor.commit()
        }

    var doAutoLogin : Boolean
        get() = preferences.getBoolean(DO_AUTO_LOGIN, false)
        set(doAutoLogin) {
            preferenceEditor.putBoolean(DO_AUTO_LOGIN, doAutoLogin)
            preferenceEditor.commit()
        }

    var rememberLoginInformation : Boolean
        get() = preferences.getBoolean(REMEMBER_LOGIN_INFORMATION, false)
        set(rememberInfo) {
            preferenceEditor.putBoolean(REMEMBER_LOGIN_INFORMATION, rememberInfo)
            preferenceEditor.commit()
        }

    /**
     * A missing key gives "", and the elvis keeps the property non-null.
     */
    var username : String
        get() = preferences.getString(USERNAME, "") ?: ""
        set(username) {
            preferenceEditor.putString(USERNAME, username)
            preferenceEditor.commit()
        }

    var password : String
        get() = preferences.getString(PASSWORD, "") ?: ""
        set(password) {
            preferenceEditor.putString(PASSWORD, password)
            preferenceEditor.commit()
        }

    /**
     * The API's base URL, ending in "/api/"; the report downloads go to the same server.
     */
    var serverUrl : String
        get() = preferences.getString(SERVER_URL, "https://app.stockroom.example/api/") ?: ""
        set(serverUrl) {
            preferenceEditor.putString(SERVER_URL, serverUrl)
            preferenceEditor.commit()
        }

    /**
     * Nullable, so a missing key reads as null; assigning null passes null to putString, which
     * removes the key.
     */
    var apiToken : String?
        get() = preferences.getString(API_TOKEN, null)
        set(apiToken) {
            preferenceEditor.putString(API_TOKEN, apiToken)
            preferenceEditor.commit()
        }

    var company : String
        get() = preferences.getString(COMPANY, "") ?: ""
        set(company) {
            preferenceEditor.putString(COMPANY, company)
            preferenceEditor.commit()
        }

    var user : String
        get() = preferences.getString(USER, "") ?: ""
        set(user) {
            preferenceEditor.putString(USER, user)
            preferenceEditor.commit()
        }

    var executorUser : String
        get() = preferences.getString(EXECUTOR_USER, "") ?: ""
        set(executorUser) {
            preferenceEditor.putString(EXECUTOR_USER, executorUser)
            preferenceEditor.commit()
        }

    var executorCompany : String
        get() = preferences.getString(EXECUTOR_COMPANY, "") ?: ""
        set(executorCompany) {
            preferenceEditor.putString(EXECUTOR_COMPANY, executorCompany)
            preferenceEditor.commit()
        }

    var executorUsername : String
        get() = preferences.getString(EXECUTOR_USER_NAME, "") ?: ""
        set(executorUserName) {
            preferenceEditor.putString(EXECUTOR_USER_NAME, executorUserName)
            preferenceEditor.commit()
        }

    var isExecutor : Boolean
        get() = preferences.getBoolean(IS_EXECUTOR, false)
        set(isExecutor) {
            preferenceEditor.putBoolean(IS_EXECUTOR, isExecutor)
            preferenceEditor.commit()
        }

    /**
     * Stored under its own key, separate from isExecutor, so the two flags change independently.
     */
    var isExecutorUser : Boolean
        get() = preferences.getBoolean(IS_EXECUTOR_USER, false)
        set(isExecutor) {
            // The setter's parameter is named isExecutor, but it writes only the isExecutorUser
            // key.
            preferenceEditor.putBoolean(IS_EXECUTOR_USER, isExecutor)
            preferenceEditor.commit()
        }

    var loggedInApiToken : String?
        get() = preferences.getString(LOGGED_IN_API_TOKEN, null)
        set(loggedInApiToken) {
            preferenceEditor.putString(LOGGED_IN_API_TOKEN, loggedInApiToken)
            preferenceEditor.commit()
        }

    var salesOrderStatusOption : SharedPreferencesSalesOrderStatus
        get() {
            // Stored text is matched against each constant's toString, so a value saved as QUOTE
            // reads back as QUOTE, while missing or unrecognised text reads as ALL.
            val value = preferences.getString(SALES_ORDER_STATUS_OPTION, null)
            return when (value) {
                SharedPreferencesSalesOrderStatus.ACCEPTED.toString()  -> SharedPreferencesSalesOrderStatus.ACCEPTED
                SharedPreferencesSalesOrderStatus.UNFULFILLED.toString() -> SharedPreferencesSalesOrderStatus.UNFULFILLED
                SharedPreferencesSalesOrderStatus.PARTIAL.toString() -> SharedPreferencesSalesOrderStatus.PARTIAL
                SharedPreferencesSalesOrderStatus.QUOTE.toString() -> SharedPreferencesSalesOrderStatus.QUOTE
                SharedPreferencesSalesOrderStatus.FULFILLED.toString() -> SharedPreferencesSalesOrderStatus.FULFILLED
                else -> SharedPreferencesSalesOrderStatus.ALL
            }
        }
        set(option) {
            preferenceEditor.putString(SALES_ORDER_STATUS_OPTION, option.toString())
            preferenceEditor.commit()
        }

    var salesOrderDateOption : DateRange
        get() {
            // Same matching as the status option; with nothing stored, the date filter reads as
            // DateRange.ALL.
            val value = preferences.getString(SALES_ORDER_DATE_OPTION, null)
            return when (value) {
                DateRange.TODAY.toString()  -> DateRange.TODAY
                DateRange.YESTERDAY.toString() -> DateRange.YESTERDAY
                DateRange.LAST_WEEK.toString() -> DateRange.LAST_WEEK
                DateRange.LAST_MONTH.toString() -> DateRange.LAST_MONTH
                DateRange.LAST_YEAR.toString() -> DateRange.LAST_YEAR
                else -> DateRange.ALL
            }
        }
        set(option) {
            preferenceEditor.putString(SALES_ORDER_DATE_OPTION, option.toString())
            preferenceEditor.commit()
        }

    var salesOrderSortOption : SalesOrderSortType
        get() {
            // Only RECENT and NUMBER are matched explicitly; missing or any other text gives NAME.
            val value = preferences.getString(SALES_ORDER_SORT_OPTION, null)
            return when (value) {
                SalesOrderSortType.RECENT.toString()  -> SalesOrderSortType.RECENT
                SalesOrderSortType.NUMBER.toString() -> SalesOrderSortType.NUMBER
                else -> SalesOrderSortType.NAME
            }
        }
        set(option) {
            preferenceEditor.putString(SALES_ORDER_SORT_OPTION, option.toString())
            preferenceEditor.commit()
        }

    var itemSortOption : ItemSortType
        get() {
            val value = preferences.getString(ITEM_SORT_OPTION, null)
            // The RECENT branch and the fallback both return RECENT, so with nothing stored the
            // item sort reads as RECENT.
            return when (value) {
                ItemSortType.NAME.toString()  -> ItemSortType.NAME
                ItemSortType.QUANTITY.toString() -> ItemSortType.QUANTITY
                ItemSortType.RECENT.toString() -> ItemSortType.RECENT
                else -> ItemSortType.RECENT
            }
        }
        set(option) {
            // Writes the enum's toString, which is the text the getter above matches on when
            // reading back.
            preferenceEditor.putString(ITEM_SORT_OPTION, option.toString())
            preferenceEditor.commit()
        }
}
