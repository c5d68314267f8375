/*
 * Holds top-level shared constants; ItemSortType uses DATE_LAST_MODIFIED as a sort field.
 */
package com.dalmetro.boxstormmobile.constants

const val STRING_ALL = "All"
const val DEBOUNCE_TIME: Long = 300
const val DATE_LAST_MODIFIED = "dateLastModified"
const val RESULT_PAGE_SIZE = 20
