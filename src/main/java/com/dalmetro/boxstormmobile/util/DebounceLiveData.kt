package com.dalmetro.boxstormmobile.util

import androidx.lifecycle.LiveData
import java.util.concurrent.TimeUnit

/**
 * Wraps this [LiveData] in a [DebounceLiveData].
 *
 * @param time Debounce time, measured in [unit].
 */
fun <Source> LiveData<Source>.debounce(time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): LiveData<Source> {
    // The delay is held in milliseconds, e.g. debounce(2, TimeUnit.SECONDS) gives 2000.
    return DebounceLiveData(this, unit.toMillis(time))
}
