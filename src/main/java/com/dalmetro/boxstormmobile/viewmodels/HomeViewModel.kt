/*
 * Holds a nullable flag and a status filter string with no logic, so both outlive configuration
 * changes.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    var comingFromDashboard: Boolean? = false
    var soStatusFilter: String? = null
}
