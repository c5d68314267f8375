/*
 * Supplies a paged sales order list and one selected order to the UI. A single
 * SalesOrderSearchTerms instance is shared with SalesOrderDataSourceFactory. Each search setter
 * changes that instance and reassigns it to the factory, and invalidateDataSource asks the factory
 * to reload. Selecting an ID drives a switchMap that fetches that order.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dalmetro.boxstormmobile.api.DalmetroRepository
import com.dalmetro.boxstormmobile.api.SalesOrderDataSourceFactory
import com.dalmetro.boxstormmobile.dalmetro_objects.SalesOrder
import com.dalmetro.boxstormmobile.constants.DateRange
import com.dalmetro.boxstormmobile.constants.SalesOrderSortType
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.objects.DatePair

class SalesOrdersViewModel : ViewModel() {
    /**
     * These starting values match the property defaults below. The inner class converts the
     * status, date and sort strings into their search forms when it is constructed.
     */
    private val searchTerms = SalesOrderSearchTerms(text = "", status = "Unfulfilled", date = "All", sort = "dateLastModified")

    private val _selectedSalesOrderID = MutableLiveData<Int?>(null)
    /**
     * Each new ID replaces the previous fetch, and a null ID is passed to the repository
     * unchanged.
     */
    private val _selectedSalesOrder = Transformations.switchMap(_selectedSalesOrderID) { salesOrderID: Int? ->
        DalmetroRepository.getSalesOrder(salesOrderID)
    }
    val selectedSalesOrder: LiveData<SalesOrder> = _selectedSalesOrder

    /**
     * The first load asks for 30 items, then pages of 15, and the next page is fetched within 5
     * items of the end. Placeholders reserve slots for unloaded rows when the source reports a
     * total.
     */
    private val pagedListConfig: PagedList.Config = PagedList.Config.Builder()
        .setInitialLoadSizeHint(INITIAL_PAGE_SIZE)
        .setPageSize(PAGE_SIZE)
        .setPrefetchDistance(PREFETCH_DISTANCE)
        .setEnablePlaceholders(true)
        .build()

    private val salesOrderDataSourceFactory = SalesOrderDataSourceFactory(searchTerms)

    /**
     * Built once from the factory; each invalidation makes this LiveData emit a new PagedList from
     * a fresh data source.
     */
    val salesOrdersPaged: LiveData<PagedList<SalesOrder>> =
        LivePagedListBuilder<Int, SalesOrder>(
            salesOrderDataSourceFactory,
            pagedListConfig).build()

    /**
     * Each setter stores the raw value, changes the shared terms object, and then reassigns that
     * same object to the factory.
     */
    var searchText: String = ""
        set(value) {
            field = value
            salesOrderDataSourceFactory.searchTerms = searchTerms.setText(value)
        }

    var searchStatus: String = "Unfulfilled"
        set(value) {
            field = value
            salesOrderDataSourceFactory.searchTerms = searchTerms.setStatus(value)
        }

    var searchDate: String = "All"
        set(value) {
            field = value
            salesOrderDataSourceFactory.searchTerms = searchTerms.setDate(value)
        }

    /**
     * Maps a UI label to a sort field. For example, "Recent" sorts by ORDER_BY descending, "Name"
     * sorts by "customer.displayName" ascending, and any other label sorts by "number" ascending.
     */
    var searchSort: String = "dateLastModified"
        set(value) {
            field = value
            // Resetting first means only "Recent" leaves descending true.
            searchTerms.setDescending(false)
            val sort = when {
                value == "Recent" -> {
                    searchTerms.setDescending(true)
                    ORDER_BY
                }
                value == "Name" -> "customer.displayName"
                else -> "number"
            }
            salesOrderDataSourceFactory.searchTerms = searchTerms.setSort(sort)
        }

    fun invalidateDataSource() {
        salesOrderDataSourceFactory.invalidateDataSource()
    }

    /**
     * Triggers the switchMap above, so selectedSalesOrder emits the fetched order.
     */
    fun selectSalesOrder(salesOrderID: Int) {
        _selectedSalesOrderID.value = salesOrderID
    }

    /**
     * Mutable search criteria. Each setter changes one field and returns the same instance, so
     * calls chain and the factory keeps one shared object.
     */
    inner class SalesOrderSearchTerms(text: String, status: String, date: String, sort: String) {
        private var _text: String = text
        /**
         * Keeps the date choice as a DatePair and the status and sort as search strings, never the
         * raw labels.
         */
        private var _date: DatePair = DateRange.getDatePair(date)
        private var _status: String = SalesOrderStatus.searchString(status)

        private var _sort: String = SalesOrderSortType.searchString(sort)
        /**
         * Starts descending to match the initial sort by last modified date.
         */
        private var _descending: Boolean = IS_DESCENDING

        val text get() = _text
        val date get() = _date
        val status get() = _status
        val sort get() = _sort
        val descending get() = _descending

        fun setText(text: String): SalesOrderSearchTerms {
            _text = text
            return this
        }

        fun setStatus(status: String): SalesOrderSearchTerms {
            _status = SalesOrderStatus.searchString(status)
            return this
        }

        fun setDate(date: String): SalesOrderSearchTerms {
            _date = DateRange.getDatePair(date)
            return this
        }

        fun setSort(sort: String): SalesOrderSearchTerms {
            _sort = SalesOrderSortType.searchString(sort)
            return this
        }

        fun setDescending(descending: Boolean): SalesOrderSearchTerms {
            _descending = descending
            return this
        }
    }

    /**
     * Page sizes and the default order used by the config and search terms above.
     */
    private companion object {
        @Deprecated("Removed pagination")
        const val INITIAL_PAGE_SIZE = 30
        @Deprecated("Removed pagination")
        const val PAGE_SIZE = 15
        @Deprecated("Removed pagination")
        const val PREFETCH_DISTANCE = 5
        @Deprecated("Use SalesOrderSortType")
        const val ORDER_BY = "dateLastModified"
        @Deprecated("Use SalesOrderSortType")
        const val IS_DESCENDING = true
    }
}
