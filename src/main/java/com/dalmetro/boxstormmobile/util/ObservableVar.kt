package com.dalmetro.boxstormmobile.util

import io.reactivex.subjects.BehaviorSubject

/**
 * Holds a value and emits every newly set value through [observable].
 */
class ObservableVar<T : Any>(value: T) {

    var value: T = value
        set(value) {
            field = value
            observable.onNext(value)
        }

    /**
     * It is seeded with the first value, so a new subscriber gets the current value at once. The
     * setter emits even when the value does not change.
     */
    val observable: BehaviorSubject<T> = BehaviorSubject.createDefault(value)
}
