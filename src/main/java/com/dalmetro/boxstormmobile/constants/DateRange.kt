/*
 * Turns a named date range into a DatePair of yyyy-MM-dd start and end strings. Callers pass
 * either the enum or its display text, and fromString maps text back to an entry.
 */
package com.dalmetro.boxstormmobile.constants

import com.dalmetro.boxstormmobile.objects.DatePair
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

enum class DateRange(val value: String) {
    ALL("All"),
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    LAST_WEEK("Last Week"),
    LAST_MONTH("Last Month"),
    LAST_YEAR("Last Year");

    override fun toString(): String {
        return value
    }

    companion object {
        fun getDatePair(dateRange: DateRange?): DatePair {
            var datePair = DatePair("", "")

            when (dateRange) {
                // ALL and null both leave the start and end strings empty.
                null, ALL -> {}
                TODAY -> datePair = rangeFrom(Calendar.DAY_OF_WEEK, 0)
                YESTERDAY -> datePair = rangeFrom(Calendar.DAY_OF_WEEK, 1)
                LAST_WEEK -> datePair = rangeFrom(Calendar.DAY_OF_WEEK, 7)
                LAST_MONTH -> datePair = rangeFrom(Calendar.MONTH, 1)
                LAST_YEAR -> datePair = rangeFrom(Calendar.YEAR, 1)
                else -> {}
            }

            return datePair;
        }

        fun getDatePair(range: String?): DatePair {
            return getDatePair(fromString(range))
        }

        /**
         * The end is the current date, and the start is count units earlier. For example, TODAY
         * uses 0, so start equals end, while LAST_WEEK gives seven days before today through
         * today.
         */
        private fun rangeFrom(unit: Int, count: Int): DatePair {
            val calendar = Calendar.getInstance()
            val today = calendar.time
            calendar.time = Date()
            calendar.add(unit, -count)
            val startDate = calendar.time
            // Locale.US keeps the formatted digits ASCII whatever the device locale is.
            val startDateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startDate)
            val endDateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today)

            return DatePair(startDateString, endDateString)
        }

        /**
         * This is an exact match on display text. Null and unknown strings fall back to ALL
         * instead of failing.
         */
        fun fromString(dateRange: String?): DateRange {
            for (range in values()) {
                if (range.value == dateRange) return range
            }

            return ALL
        }

        fun stringValues() = values().map { it.value }
    }
}
