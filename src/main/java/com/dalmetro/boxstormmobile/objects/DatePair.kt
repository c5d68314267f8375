package com.dalmetro.boxstormmobile.objects

/**
 * A date range as "yyyy-MM-dd" strings; an empty string leaves that end open.
 */
data class DatePair(val start: String, val end: String)
