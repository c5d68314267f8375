/*
 * Wraps a BigDecimal quantity with arithmetic, comparison and display helpers, and pushes itself
 * to an RxJava BehaviorSubject whenever its value changes. Each constructor turns Float, Int,
 * Quantity, BigDecimal or String input into a BigDecimal, with null giving zero, and then creates
 * the subject seeded with the instance. increment and decrement change the value in place and
 * notify subscribers. add, subtract, multiply and divide instead return new instances, each with
 * its own subject.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects

import io.reactivex.subjects.BehaviorSubject

import java.io.Serializable
import java.math.BigDecimal
import java.util.Locale

// Ensures decimal precision when applying mathematical operations
class Quantity : Serializable {

    //Value = zero by default
    var value: BigDecimal = BigDecimal.ZERO
        /**
         * Private, so only the constructors, increment and decrement change the value. Each change
         * emits this same instance, so subscribers read the new value from it.
         */
        private set(newValue) {
            field = newValue
            try {
                observable.onNext(this)
            } catch (e: Exception) {
                // observable is not yet assigned while the constructor sets the first value
            }
        }

    @Transient
    val observable: BehaviorSubject<Quantity>

    //Constructors
    constructor(value: Float?) {
        // Going through the Float's string keeps its short decimal form, so 0.1f becomes 0.1
        // rather than its long binary fraction.
        this.value = value?.let { BigDecimal(it.toString()) } ?: BigDecimal.ZERO
        //Create behavior subject WITH this as a default value (Rx notifies on bind)
        observable = BehaviorSubject.createDefault(this)
    }

    constructor(value: Int?) {
        this.value = value?.toLong()?.toBigDecimal() ?: BigDecimal.ZERO
        observable = BehaviorSubject.createDefault(this)
    }

    constructor(value: Quantity?) {
        this.value = value?.value ?: BigDecimal.ZERO
        observable = BehaviorSubject.createDefault(this)
    }

    constructor(value: BigDecimal?) {
        this.value = value ?: BigDecimal.ZERO
        observable = BehaviorSubject.createDefault(this)
    }

    /**
     * Unparseable text such as "abc", or none, yields zero instead of failing.
     */
    constructor(value: String?) {
        this.value = try {
             value?.let { BigDecimal(it) } ?: BigDecimal.ZERO
        } catch (e: NumberFormatException) {
            BigDecimal.ZERO
        }
        observable = BehaviorSubject.createDefault(this)
    }

    fun increment() {
        this.value = this.value.add(BigDecimal.ONE)
    }


    fun decrement() {
        this.value = this.value.subtract(BigDecimal.ONE)
    }

    fun add(qty: Quantity) = Quantity(value.add(qty.value))

    fun subtract(qty: Quantity) = Quantity(value.subtract(qty.value))

    fun multiply(number: BigDecimal?) = Quantity(value.multiply(number))

    /**
     * BigDecimal.divide without a scale needs an exact quotient: 1 divided by 4 gives 0.25, while
     * 1 divided by 3 throws ArithmeticException.
     */
    fun divide(number: BigDecimal?) = Quantity(value.divide(number))

    /**
     * Comparisons use compareTo, so scale is ignored and 1.0 equals 1.00 here. The equals method
     * below uses BigDecimal equality and treats them as different.
     */
    fun gt(qty: Quantity) = this.value.compareTo(qty.value) > 0

    fun gte(qty: Quantity) = this.value.compareTo(qty.value) >= 0

    fun lt(qty: Quantity) = this.value.compareTo(qty.value) < 0

    fun lte(qty: Quantity) = this.value.compareTo(qty.value) <= 0

    override fun toString(): String {

        // Strips trailing zeros after the point, then the point itself if it ends up last. "1.500"
        // gives "1.5" and "2.000" gives "2"; a string with no point, such as "100", is left as is.
        var numString = value.toString()

        if (numString.contains('.')) {

            var indexOfFirstNonZeroCharFromEnd: Int = numString.length - 1
            for (i in indexOfFirstNonZeroCharFromEnd downTo 0) {
                indexOfFirstNonZeroCharFromEnd = i
                if (numString[indexOfFirstNonZeroCharFromEnd] != '0') {
                    if (numString[indexOfFirstNonZeroCharFromEnd] == '.') {
                        numString = numString.removeRange(indexOfFirstNonZeroCharFromEnd..indexOfFirstNonZeroCharFromEnd)
                    }
                    break
                }
                numString = numString.removeRange(indexOfFirstNonZeroCharFromEnd..indexOfFirstNonZeroCharFromEnd)
            }
        }

        return if (numString.isBlank()) "0" else numString
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (javaClass != other?.javaClass)
            return false

        other as Quantity

        if (this.value != other.value)
            return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    /**
     * Rounds first, then trims through toString(), so 2 with precision 2 gives "2.00" and then
     * "2".
     */
    fun toString(precision: Int) = Quantity(toFixedString(precision)).toString()

    fun toFixedString(precision: Int): String {
        // Rounds half up and always uses a dot, which the String constructor reads back, so 1.005
        // with precision 2 gives "1.01".
        return "%.${precision}f".format(Locale.US, value)
    }

    companion object {
        /**
         * The getters build a new instance on each access, so calling increment on one result does
         * not change later reads.
         */
        val ZERO get() = Quantity(0)
        val ONE get() = Quantity(1)
    }

}
