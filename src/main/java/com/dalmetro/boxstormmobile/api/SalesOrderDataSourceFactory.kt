/*
 * Builds a fresh `SalesOrderDataSource` from the current search terms whenever Paging asks and
 * publishes it through `salesOrderLiveData`. Assigning new `searchTerms` invalidates the latest
 * source, which makes Paging call `create` again with the new terms.
 */
package com.dalmetro.boxstormmobile.api

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.viewmodels.SalesOrdersViewModel.SalesOrderSearchTerms

class SalesOrderDataSourceFactory(initialSearchTerms: SalesOrderSearchTerms) : DataSource.Factory<Int, SalesOrder?>() {
    val salesOrderLiveData: MutableLiveData<SalesOrderDataSource> = MutableLiveData<SalesOrderDataSource>()

    var searchTerms = initialSearchTerms
        set(value) {
            field = value
            invalidateDataSource()
        }

    override fun create(): DataSource<Int, SalesOrder?> {
        // The single search text is used for both the name search and the number search.
        val salesOrderDataSource = SalesOrderDataSource(
            searchTerms.sort,
            searchTerms.descending,
            searchTerms.text,
            searchTerms.text,
            searchTerms.status,
            searchTerms.date.start,
            searchTerms.date.end
        )
        // `postValue` can be called from a background thread; the value reaches observers later on
        // the main thread.
        salesOrderLiveData.postValue(salesOrderDataSource)
        return salesOrderDataSource
    }

    fun invalidateDataSource() {
        // If no source has been published yet, this does nothing.
        salesOrderLiveData.value?.invalidate()
    }
}
