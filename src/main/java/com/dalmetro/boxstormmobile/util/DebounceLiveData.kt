package com.dalmetro.boxstormmobile.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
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

/**
 * Emits the source's latest value once it has stayed unchanged for [delayMs] milliseconds.
 */
class DebounceLiveData<T>(source: LiveData<T>, private val delayMs: Long) : MediatorLiveData<T>() {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    init {
        addSource(source) { value ->
            pending?.let { handler.removeCallbacks(it) }
            pending = Runnable { this.value = value }.also { handler.postDelayed(it, delayMs) }
        }
    }
}
