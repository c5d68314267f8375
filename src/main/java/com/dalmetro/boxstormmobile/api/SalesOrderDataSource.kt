/*
 * Loads sales orders page by page from `DalmetroRepository` for the Paging library, using filters
 * fixed at construction. `loadInitial` fetches page 1 and reports the server's total count when
 * one is returned. `loadAfter` fetches the page named by its key and moves the key forward by one.
 * No earlier pages are ever loaded.
 */
package com.dalmetro.boxstormmobile.api

import androidx.paging.PageKeyedDataSource
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.util.isNotNull

class SalesOrderDataSource(
    private val orderBy: String,
    private val isDescending: Boolean,
    private val searchName: String,
    private val searchNumber: String,
    private val status: String,
    private val fromDateCreated: String,
    private val toDateCreated: String
) : PageKeyedDataSource<Int, SalesOrder?>() {
    private companion object {
        const val FIRST_PAGE = 1
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, SalesOrder?>
    ) {
        // Page numbers start at 1. After this load the next key is 1 + 2 = 3, and each `loadAfter`
        // then adds one (3, 4, 5…).
        val page: Int = FIRST_PAGE
        DalmetroRepository.getSalesOrders(
            page,
            params.requestedLoadSize,
            orderBy,
            isDescending,
            searchName,
            searchNumber,
            status,
            fromDateCreated,
            toDateCreated
        ) { totalCount, salesOrders ->
            if (totalCount.isNotNull()) {
                // The server's count of all matching orders (maxResults), starting at position 0,
                // with no previous page.
                callback.onResult(
                    salesOrders.asList(),
                    0,
                    totalCount!!,
                    null,
                    page + 2
                )
            } else {
                // Without a total count, this overload reports no position or size, so Paging
                // cannot show placeholders.
                callback.onResult(
                    salesOrders.asList(),
                    null,
                    page + 2
                )
            }
        }
    }

    /**
     * The total count is ignored here; only the first load reports it.
     */
    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, SalesOrder?>) {
        val page: Int = params.key
        DalmetroRepository.getSalesOrders(
            page,
            params.requestedLoadSize,
            orderBy,
            isDescending,
            searchName,
            searchNumber,
            status,
            fromDateCreated,
            toDateCreated
        ) { _, salesOrders ->
            callback.onResult(
                salesOrders.asList(),
                params.key + 1
            )
        }
    }

    /**
     * Left empty, so the list never loads backward.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, SalesOrder?>) {}
}
