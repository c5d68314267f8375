/*
 * Immutable fixed-point decimal base class whose constructors all set the value to scale 6 with
 * half-up rounding, turning null, empty or unparseable input into zero. Arithmetic and rounding
 * build their results through the subclass's create, so they return the subclass type at scale 6
 * again. id and zero supply what add/subtract and multiply/divide/remainder return for a null
 * operand.
 */
package com.dalmetro.boxstormmobile.data_types;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class FONumber<T extends FONumber> extends Number {

    public static final int PRECISION = 16;
    public static final int SCALE = 6;
    public static final int PERCENT_SCALE = 4;
    public static final int WHOLE_PERCENT_SCALE = 2;
    protected static final int ROUND = BigDecimal.ROUND_HALF_UP;
    protected static final BigDecimal BD_ZERO = BigDecimal.ZERO.setScale(SCALE, ROUND);
    /**
     * Kept at scale SCALE by every constructor, which keeps the scale-sensitive hashCode
     * consistent with the scale-insensitive equals.
     */
    protected final BigDecimal amount;

    protected abstract T create(BigDecimal value);

    protected abstract T id();

    protected abstract T zero();

    protected FONumber() {
        amount = BD_ZERO;
    }

    protected FONumber(T value) {
        if (value == null) amount = BD_ZERO;
        else amount = value.getBigDecimal().setScale(SCALE, ROUND);
    }

    protected FONumber(Number value) {
        // Parsing the toString form keeps the digits a Double prints, so 0.1 becomes 0.100000 and
        // not its binary expansion.
        if (value == null) amount = BD_ZERO;
        else amount = new BigDecimal(value.toString()).setScale(SCALE, ROUND);
    }

    protected FONumber(String value) {
        if (value == null || value.isEmpty()) {
            amount = BD_ZERO;
        } else {
            // Grouping commas are stripped, so "1,234.5" parses to 1234.500000, and anything still
            // unparseable falls back to zero below.
            value = value.replace(",", "");
            value = value.trim();
            BigDecimal bd;
            try {
                bd = new BigDecimal(value).setScale(SCALE, ROUND);
            } catch (NumberFormatException e) {
                bd = new BigDecimal("0").setScale(SCALE, ROUND);
            }
            amount = bd;
        }
    }

    protected FONumber(BigDecimal value) {
        if (value == null) amount = BD_ZERO;
        else amount = value.setScale(SCALE, ROUND);
    }

    public BigDecimal getBigDecimal() {
        return amount;
    }

    public String toStringPositiveNoTrailingZeros() {
        // toPlainString after stripping avoids exponent form, so -100.000000 becomes "100" and not
        // "1E+2".
        return amount.abs().stripTrailingZeros().toPlainString();
    }

    /* GENERIC */
    public boolean isInteger() {
        // toBigInteger truncates the fraction, so 2.000000 compares equal and gives true, while
        // 2.5 gives false.
        return new BigDecimal(amount.toBigInteger()).compareTo(getBigDecimal()) == 0;
    }

    public boolean isNegative() {
        return amount.compareTo(BigDecimal.valueOf(0)) == -1;
    }

    public boolean lessThan(T amount) {
        return this.amount.compareTo(amount.getBigDecimal()) < 0;
    }

    public boolean lessThanOrEquals(T amount) {
        return this.amount.compareTo(amount.getBigDecimal()) <= 0;
    }

    public boolean greaterThan(T amount) {
        return this.amount.compareTo(amount.getBigDecimal()) > 0;
    }

    public boolean greaterThanOrEquals(T amount) {
        return this.amount.compareTo(amount.getBigDecimal()) >= 0;
    }

    public T abs() {
        return create(amount.abs());
    }

    public T negate() {
        return create(amount.negate());
    }

    public T round(int decimalPlaces) {
        // The value is rounded to decimalPlaces and then create puts it back at scale 6, so
        // round(2) on 1.234567 yields 1.230000.
        return create(amount.setScale(decimalPlaces, RoundingMode.HALF_UP));
    }

    public T add(T amount) {
        if (amount != null) return create(this.amount.add(amount.getBigDecimal()));
        // A null operand leaves the value unchanged and returns it through id().
        return id();
    }

    public T subtract(T amount) {
        if (amount != null) return create(this.amount.subtract(amount.getBigDecimal()));
        return id();
    }

    public T multiply(FONumber amount) {
        if (amount != null) return create(this.amount.multiply(amount.getBigDecimal()));
        return zero();
    }

    public T divide(FONumber amount) {
        // A null or zero divisor yields zero instead of an exception, and the zero test uses
        // equals, so the divisor's zero() must be of its own class to match. The quotient is
        // rounded half up to 6 places, so 1 divided by 3 gives 0.333333.
        if (amount != null && !(amount.equals(amount.zero())))
            return create(this.amount.divide(amount.getBigDecimal(), SCALE, ROUND));
        return zero();
    }

    public T remainder(FONumber number) {
        // Unlike divide, a zero divisor is not caught here, so BigDecimal throws
        // ArithmeticException.
        if (number != null) return create(amount.remainder(number.getBigDecimal()));
        return zero();
    }

    /* WRAPPERS */
    @Override
    public int intValue() {
        return amount.intValue();
    }

    @Override
    public long longValue() {
        return amount.longValue();
    }

    @Override
    @Deprecated
    public float floatValue() {
        return amount.floatValue();
    }

    @Override
    @Deprecated
    public double doubleValue() {
        return amount.doubleValue();
    }

    /* OVERRIDE */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only instances of the exact same subclass can be equal, and compareTo ignores scale.
        if (o == null || getClass() != o.getClass()) return false;
        FONumber number = (FONumber) o;
        return amount.compareTo(number.getBigDecimal()) == 0;
    }

    @Override
    public int hashCode() {
        return amount.hashCode();
    }

    @Override
    public String toString() {
        return toBasicString();
    }

    public String toBasicString() {
        return amount.stripTrailingZeros().toPlainString();
    }
}
