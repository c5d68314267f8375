/*
 * Declares the REST endpoints the app calls, as a Retrofit interface that DalmetroAPI turns into a
 * live service backed by its OkHttp client and Gson converter. Each method maps to one HTTP
 * request: the annotations give the verb and path, @Path and @Query arguments fill in the URL, and
 * @Body arguments are serialized to JSON by that same Gson instance. Many endpoints appear twice,
 * once as a plain list or lookup and once as a paged, filtered search, so callers pick the
 * overload whose parameters fit. No state is kept here, and each method invocation builds a new
 * request.
 */
package com.dalmetro.boxstormmobile.api

import com.dalmetro.boxstormmobile.dalmetro_objects.APISuccess
import com.dalmetro.boxstormmobile.dalmetro_objects.AuthResponse
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.Fulfillment
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.ListTransformer
import com.dalmetro.boxstormmobile.dalmetro_objects.Payment
import com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm
import com.dalmetro.boxstormmobile.dalmetro_objects.ReorderItem
import com.dalmetro.boxstormmobile.dalmetro_objects.ReportInfo
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesRep
import com.dalmetro.boxstormmobile.dalmetro_objects.Tag
import com.dalmetro.boxstormmobile.dalmetro_objects.Tax
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.UserGlobal
import com.dalmetro.boxstormmobile.dalmetro_objects.Vendor
import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEventResponse
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderSettings
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.PurchaseOrderStats
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.ReorderStats
import com.dalmetro.boxstormmobile.dalmetro_objects.stats.SalesOrderStats
import com.google.gson.JsonObject

import io.reactivex.Observable

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Must be a compile-time constant so it can be spliced into the annotation strings below; the
 * paths have no leading slash, so Retrofit resolves them under the base URL's own path rather than
 * from the host root.
 */
const val API_VERSION = "v1"

/**
 * Paths are relative to the base URL in DalmetroAPI. Methods returning Observable go through the
 * RxJava2 call adapter, and methods returning Call are run by the caller.
 */
interface DalmetroAPIService {

    //region >> Account
    @POST("$API_VERSION/authenticate")
    fun authenticate(@Body body: Map<String, String>): Call<AuthResponse>

    /**
     * As with authenticate, the map is sent as a flat JSON object whose keys and values are all
     * strings.
     */
    @POST("$API_VERSION/register")
    fun register(@Body body: Map<String, String>): Call<JSONObject>
    //endregion


    //region >> Company
    @GET("$API_VERSION/company/tag")
    fun getTags(): Call<ListTransformer<Tag>>

    /**
     * Returns a single tenant object directly rather than wrapped in a ListTransformer.
     */
    @GET("$API_VERSION/company")
    fun getCompany(): Call<CompanyTenant>
    //endregion


    //region >> Location
    @GET("$API_VERSION/location")
    fun getLocations(): Call<ListTransformer<Location>>

    /**
     * The id is placed into the path, so getLocationById(7) requests v1/location/7.
     */
    @GET("$API_VERSION/location/{id}")
    fun getLocationById(@Path("id") id: Int): Call<Location>

    /**
     * Filters on the exact displayName rather than a contains match, but the reply is still
     * wrapped as a list, so callers must handle zero or several entries.
     */
    @GET("$API_VERSION/location")
    fun getLocationByName(@Query("displayName") name: String): Call<ListTransformer<Location>>

    /**
     * Overloads the parameterless getLocations on the same path; Retrofit reads each method's
     * annotations separately, so both work, and depth 2 yields v1/location?depth=2.
     */
    @GET("$API_VERSION/location")
    fun getLocations(@Query("depth") depth: Int): Call<ListTransformer<Location>>
    //endregion


    // region >> Report
    @GET("$API_VERSION/report")
    fun getReportInfo(@Query("name[contains]") name: String): Call<ListTransformer<ReportInfo>>
    // endregion


    // region >> User Global
    @GET("$API_VERSION/user_global")
    fun getGlobalUsers(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderdescending") isDescending: Boolean,
            @Query("nameFirst[contains]") searchNameFirst: String,
            @Query("nameLast[contains]") searchNameLast: String,
            @Query("email[contains]") searchEmail: String,
            @Query("company.name[contains]") searchCompanyName: String
    ): Observable<ListTransformer<UserGlobal>>

    /**
     * Call-based single lookup alongside the paged search above; getUserGlobal(3) requests
     * v1/user_global/3.
     */
    @GET("$API_VERSION/user_global/{id}")
    fun getUserGlobal(@Path("id") id: Int): Call<UserGlobal>

    /**
     * The body is a JSON object with integer values, and the reply is parsed into the same
     * AuthResponse type that authenticate returns.
     */
    @POST("$API_VERSION/user_global/sign_in_as")
    fun signInUserGlobal(@Body body: Map<String, Int>): Call<AuthResponse>
    // endregion


    //region >> Util
    @GET("util/country_list")
    fun getCountryList(): Call<ArrayList<String>>

    /**
     * This and the three lookups after it take no arguments and fetch a whole ListTransformer in
     * one request, with no paging parameters.
     */
    @GET("$API_VERSION/payment_term")
    fun getPaymentTerms(): Call<ListTransformer<PaymentTerm>>

    @GET("$API_VERSION/tax")
    fun getTaxes(): Call<ListTransformer<Tax>>

    @GET("$API_VERSION/uom")
    fun getUOMs(): Call<ListTransformer<Uom>>

    @GET("$API_VERSION/representative")
    fun getSalesReps(): Call<ListTransformer<SalesRep>>
    //endregion


    // region >> EULA
    @GET("$API_VERSION/eula")
    fun getEULA(): Call<Map<String, String>>

    /**
     * The body is the bare boolean, so Gson writes it as true or false rather than wrapping it in
     * an object; the reply is typed Any, leaving its shape open.
     */
    @PUT("$API_VERSION/eula")
    fun acceptEULA(@Body accept: Boolean?): Call<Any>
    // endregion


    //region >> Vendor
    @GET("$API_VERSION/vendor/{vendorID}")
    fun getVendor(@Path("vendorID") id: Int): Call<Vendor>

    /**
     * Sends no query parameters; the overload below adds paging, sorting and a name filter.
     */
    @GET("$API_VERSION/vendor")
    fun getVendors(): Call<ListTransformer<Vendor>>

    /**
     * Every parameter is non-nullable, so each is always appended in declaration order, e.g. page
     * 1 and size 20 give ?page=1&pagesize=20&orderby=...; the RxJava2 adapter issues the request
     * on subscription, so each subscription sends it again.
     */
    @GET("$API_VERSION/vendor")
    fun getVendors(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderby") orderBy: String,
            @Query("orderdescending") isDescending: Boolean,
            @Query("displayName[contains]") searchName: String
    ): Observable<ListTransformer<Vendor>>

    @Headers("Success-Message: Vendor Created")
    @POST("$API_VERSION/vendor")
    fun createVendor(@Body vendor: Vendor): Call<Vendor>

    /**
     * No id appears in the URL, so whatever identifies the vendor to change must come from the
     * serialized body.
     */
    @Headers("Success-Message: Vendor Updated")
    @PUT("$API_VERSION/vendor")
    fun updateVendor(@Body vendor: Vendor): Call<Vendor>

    @Headers("Success-Message: Vendor Deleted")
    @HTTP(method = "DELETE", path = "$API_VERSION/vendor", hasBody = true)
    fun deleteVendor(@Body id: Int): Call<JsonObject>
    //endregion


    //region >> Inventory
    @POST("$API_VERSION/inventory")
    fun createInventoryEvent(@Body inventoryEvent: InventoryEvent): Call<ArrayList<InventoryEventResponse>>

    /**
     * Same POST endpoint as createInventoryEvent, but returned as an Observable of a List and
     * tagged with a Success-Message header.
     */
    @Headers("Success-Message: Success")
    @POST("$API_VERSION/inventory")
    fun doBatchInventoryEvent(@Body event: InventoryEvent): Observable<List<InventoryEventResponse>>

    /**
     * All three arguments are non-null and always sent; the Double is written through its string
     * form, so 0.0 appears in the URL as 0.0.
     */
    @GET("$API_VERSION/inventory")
    fun getAllInventoryEvents(
            @Query("itemId") itemID: Int,
            @Query("lastEventForItemAndLocation") lastEvent: Boolean,
            @Query("totalLocationQty[min]") totalLocationQtyMin: Double
    ): Call<ListTransformer<InventoryEvent>>

    /**
     * Same query as getAllInventoryEvents plus locationId; because locationID is nullable, passing
     * null makes Retrofit drop that parameter, and the request then matches getAllInventoryEvents.
     */
    @GET("$API_VERSION/inventory")
    fun getInventoryEvents(
            @Query("itemId") itemID: Int,
            @Query("lastEventForItemAndLocation") lastEvent: Boolean,
            @Query("totalLocationQty[min]") totalLocationQtyMin: Double,
            @Query("locationId") locationID: Int?
    ): Call<ListTransformer<InventoryEvent>>
    //endregion


    //region >> Item
    @GET("$API_VERSION/item/{itemID}")
    fun getItem(@Path("itemID") itemID: Int): Call<Item>

    /**
     * Same request as getItem, exposed as an Observable for reactive callers.
     */
    @GET("$API_VERSION/item/{itemID}")
    fun getItemByID(@Path("itemID") itemID: Int): Observable<Item>


    /**
     * Matches on the plain name key, unlike the name[contains] filter used by the paged search
     * below.
     */
    @GET("$API_VERSION/item")
    fun getItemByName(@Query("name") name: String): Observable<ListTransformer<Item>>

    /**
     * Four contains-filters go out together with paging and sorting; none is nullable, so every
     * one is always present in the URL.
     */
    @GET("$API_VERSION/item")
    fun getItemByNameUpcSkuDescriptionPaged(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderby") orderBy: String,
            @Query("orderdescending") isDescending: Boolean,
            @Query("name[contains]") name: String,
            @Query("upc[contains]") upc: String,
            @Query("sku[contains]") sku: String,
            @Query("description[contains]") description: String
    ): Observable<ListTransformer<Item>>

    /**
     * Substring match on UPC; getItemByUPC below uses the plain upc key for the whole value.
     */
    @GET("$API_VERSION/item")
    fun getItemByUPCContains(@Query("upc[contains]") upc: String): Observable<ListTransformer<Item>>

    @GET("$API_VERSION/item")
    fun getItemByUPC(@Query("upc") upc: String): Observable<ListTransformer<Item>>

    /**
     * A single SKU lookup, yet the result still arrives wrapped in a list.
     */
    @GET("$API_VERSION/item")
    fun getItemBySKU(@Query("sku") sku: String): Observable<ListTransformer<Item>>

    /**
     * Paged listing filtered by the tag query parameter instead of text searches.
     */
    @GET("$API_VERSION/item")
    fun getItemByTagPaged(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderby") orderBy: String,
            @Query("orderdescending") isDescending: Boolean,
            @Query("tag") tag: String
    ): Observable<ListTransformer<Item>>

    /**
     * Create, update and delete for items all answer with a raw JsonObject rather than an Item, so
     * callers read the fields they need by name.
     */
    @Headers("Success-Message: Item Created")
    @POST("$API_VERSION/item")
    fun createItem(@Body item: Item): Call<JsonObject>

    @Headers("Success-Message: Item Updated")
    @PUT("$API_VERSION/item")
    fun updateItem(@Body item: Item): Call<JsonObject>

    /**
     * Same body-carrying DELETE as deleteVendor: the item id is the whole JSON body.
     */
    @Headers("Success-Message: Item Deleted")
    @HTTP(method = "DELETE", path = "$API_VERSION/item", hasBody = true)
    fun deleteItem(@Body id: Int): Call<JsonObject>
    //endregion


    //region >> Stats
    @GET("$API_VERSION/stats/purchase_order")
    fun getPurchaseOrderStats(): Call<PurchaseOrderStats>

    /**
     * Each stats endpoint takes no parameters and parses into its own type.
     */
    @GET("$API_VERSION/stats/reorder")
    fun getReorderStats(): Call<ReorderStats>

    @GET("$API_VERSION/stats/sales_order")
    fun getSalesOrderStats(): Call<SalesOrderStats>
    //endregion


    //region >> Orders
    @GET("$API_VERSION/purchase_order/auto_order/{locationID}")
    fun getReorderItemsForLocation(@Path("locationID") locationID: Int?): Call<ArrayList<ReorderItem>>

    //endregion


    //region >> Sales Order
    @GET("$API_VERSION/sales_order/{salesOrderID}")
    fun getSalesOrder(@Path("salesOrderID") salesOrderID: Int): Call<SalesOrder>

    /**
     * The date bounds and status are plain strings sent verbatim, so the Gson date format set in
     * DalmetroAPI does not apply to them and callers must format them to what the server expects.
     */
    @GET("$API_VERSION/sales_order")
    fun getSalesOrders(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderby") orderBy: String,
            @Query("orderdescending") isDescending: Boolean,
            @Query("customer.displayName[contains]") searchName: String,
            @Query("number[contains]") searchNumber: String,
            @Query("salesOrderStatus") status: String,
            @Query("dateCreated[min]") fromDateCreated: String,
            @Query("dateCreated[max]") toDateCreated: String
    ): Call<ListTransformer<SalesOrder>>

    @GET("$API_VERSION/sales_order/settings")
    fun getSalesOrderSettings(): Call<SalesOrderSettings>

    /**
     * Fulfilment is a PUT to its own sub-path and answers with a raw JsonObject.
     */
    @PUT("$API_VERSION/sales_order/fulfill")
    fun createFulfillment(@Body fulfillment: Fulfillment): Call<JsonObject>

    @POST("$API_VERSION/sales_order")
    fun createSalesOrder(@Body salesOrder: SalesOrder): Call<SalesOrder>

    @PUT("$API_VERSION/sales_order")
    fun updateSalesOrder(@Body salesOrder: SalesOrder): Call<SalesOrder>

    /**
     * Both updateSalesOrder overloads hit the same PUT path; Kotlin picks one by argument type and
     * Gson serializes whichever body is passed, so the JSON shape sent depends on the overload
     * chosen.
     */
    @PUT("$API_VERSION/sales_order")
    fun updateSalesOrder(@Body salesOrder: SalesOrderPUTBody): Call<SalesOrder>

    /**
     * Posted to the payment sub-path of sales_order; the reply is parsed back into a Payment.
     */
    @POST("$API_VERSION/sales_order/payment")
    @Headers("Success-Message: Payment Created")
    fun createPayment(@Body payment: Payment): Call<Payment>

    /**
     * Body-carrying DELETE like the others, but without a Success-Message header.
     */
    @HTTP(method = "DELETE", path = "$API_VERSION/sales_order", hasBody = true)
    fun deleteSalesOrder(@Body id: Int): Call<JsonObject>

    @PUT("$API_VERSION/sales_order/mark_as_fulfilled/{salesOrderID}")
    fun markSalesOrderAsFulfilled(@Path("salesOrderID") id: Int): Call<SalesOrder>

    /**
     * The reply is parsed as APISuccess rather than the raw JsonObject used by the delete calls.
     */
    @Headers("Success-Message: Email Sent")
    @POST("$API_VERSION/sales_order/send_email")
    fun sendEmail(@Body email: SendEmailPostBody): Call<APISuccess>
    //endregion


    //region >> Customer
    @GET("$API_VERSION/customer")
    fun getCustomers(): Call<ListTransformer<Customer>>

    /**
     * Paged customer search with the same parameter set and order as the paged getVendors.
     */
    @GET("$API_VERSION/customer")
    fun getCustomers(
            @Query("page") page: Int,
            @Query("pagesize") pageSize: Int,
            @Query("orderby") orderBy: String,
            @Query("orderdescending") isDescending: Boolean,
            @Query("displayName[contains]") searchName: String
    ): Observable<ListTransformer<Customer>>

    @GET("$API_VERSION/customer/{customerID}")
    fun getCustomer(@Path("customerID") id: Int): Call<Customer>

    /**
     * Tagged with a Success-Message header like the vendor calls; the reply is parsed back into a
     * Customer.
     */
    @POST("$API_VERSION/customer")
    @Headers("Success-Message: Customer Created")
    fun createCustomer(@Body customer: Customer): Call<Customer>

    @PUT("$API_VERSION/customer")
    @Headers("Success-Message: Customer Updated")
    fun updateCustomer(@Body customer: Customer): Call<Customer>

    /**
     * Same body-carrying DELETE pattern as vendors and items, with the customer id as the whole
     * JSON body.
     */
    @HTTP(method = "DELETE", path = "$API_VERSION/customer", hasBody = true)
    @Headers("Success-Message: Customer Deleted")
    fun deleteCustomer(@Body id: Int): Call<JsonObject>
    //endregion

}
