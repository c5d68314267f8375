/*
 * Each getter returns a new LiveData at once and posts into it when the Retrofit call answers, so
 * a null id yields a LiveData that never gets a value. enqueue and getSalesOrders wrap every
 * request in started() and finished(), which count the requests in flight. postValue is used
 * throughout because getSalesOrders runs off the main thread.
 */
package com.dalmetro.boxstormmobile.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalmetro.boxstormmobile.DalmetroApplication
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.InventoryEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches for the view models, which have no activity. NETWORK_STATE is LOADING while any of its requests is in
 * flight. A failed request emits nothing.
 */
object DalmetroRepository {
    private val networkState = MutableLiveData(BxNetworkState.IDLE)
    val NETWORK_STATE: LiveData<BxNetworkState> = networkState
    /**
     * Atomic, since requests can start and finish on different threads.
     */
    private val requestsInFlight = AtomicInteger()

    /**
     * Looked up on each access rather than stored.
     */
    private val api get() = DalmetroAPI.getAPI(DalmetroApplication.appContext)

    private fun started() {
        // Only the first of overlapping requests posts LOADING. With two in flight the counter
        // goes 1, 2, and IDLE is posted only when it falls back to 0.
        if (requestsInFlight.incrementAndGet() == 1) networkState.postValue(BxNetworkState.LOADING)
    }

    private fun <T> enqueue(call: Call<T>, onSuccess: (T) -> Unit) {
        started()
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                finished()
                // Error statuses and null bodies are dropped without a callback. The counter is
                // decremented before onSuccess runs.
                response.body()?.takeIf { response.isSuccessful }?.let(onSuccess)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                finished()
                t.printStackTrace()
            }
        })
    }

    private fun finished() {
        if (requestsInFlight.decrementAndGet() == 0) networkState.postValue(BxNetworkState.IDLE)
    }

    fun getItem(itemID: Int?): LiveData<Item> = MutableLiveData<Item>().also { item ->
        itemID?.let { enqueue(api.getItem(it), item::postValue) }
    }

    fun getInventoryEvents(itemId: Int?): LiveData<Array<InventoryEvent>> = MutableLiveData<Array<InventoryEvent>>().also { events ->
        itemId?.let { enqueue(api.getAllInventoryEvents(it, true, 0.00001)) { events.postValue(it.list ?: emptyArray()) } }
    }

    /**
     * then runs only for a successful response that carries a body.
     */
    fun deleteItem(itemID: Int, then: () -> Unit) = enqueue(api.deleteItem(itemID)) { then() }

    fun getSalesOrder(salesOrderID: Int?): LiveData<SalesOrder> = MutableLiveData<SalesOrder>().also { salesOrder ->
        salesOrderID?.let { enqueue(api.getSalesOrder(it), salesOrder::postValue) }
    }

    /**
     * Runs on Paging's own thread and answers before it returns: the callback gets the number of matching orders
     * and this page of them.
     */
    fun getSalesOrders(
        page: Int, pageSize: Int, orderBy: String, isDescending: Boolean, searchName: String, searchNumber: String,
        status: String, fromDateCreated: String, toDateCreated: String, callback: (Int?, Array<SalesOrder>) -> Unit
    ) {
        started()
        try {
            // execute blocks this thread until the response arrives; a failed status or an empty
            // body skips the callback.
            api.getSalesOrders(page, pageSize, orderBy, isDescending, searchName, searchNumber, status, fromDateCreated, toDateCreated)
                .execute().takeIf { it.isSuccessful }?.body()?.let { callback(it.total, it.list ?: emptyArray()) }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // finally pairs finished() with started() even when execute throws, including
            // exceptions other than IOException, which still propagate.
            finished()
        }
    }
}
