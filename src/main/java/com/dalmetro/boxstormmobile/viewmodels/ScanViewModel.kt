/*
 * Keeps a mutable list of scan entries across configuration changes.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.ViewModel

import com.dalmetro.boxstormmobile.ScanEntry

class ScanViewModel : ViewModel() {
    var scanEntries : ArrayList<ScanEntry> = ArrayList()
}
