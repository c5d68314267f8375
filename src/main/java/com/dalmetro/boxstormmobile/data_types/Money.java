/*
 * Concrete FONumber for money amounts. It routes create to its own constructor, returns itself as
 * id and the shared ZERO as zero, and prints through a locale currency format with the symbol
 * blanked out.
 */
package com.dalmetro.boxstormmobile.data_types;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class Money extends FONumber<Money> {

    public static final Money ZERO = new Money();
    public static final Money ONE = new Money(1);

    @Override
    protected Money zero() {
        return ZERO;
    }

    public Money() {
    }

    public Money(Money amount) {
        super(amount);
    }

    public Money(Number value) {
        super(value);
    }

    public Money(String value) {
        super(value == null ? null : value.trim());
    }

    public Money(BigDecimal amount) {
        super(amount);
    }

    @Override
    protected Money create(BigDecimal value) {
        return new Money(value);
    }

    @Override
    public String toString() {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        DecimalFormat df = (DecimalFormat) formatter;
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        df.setDecimalFormatSymbols(symbols);

        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(6);
        formatter.setMaximumIntegerDigits(10);
        // In a locale that groups with commas, 1234.5 prints as "1,234.50", which the String
        // constructor reads back.
        return formatter.format(amount.stripTrailingZeros());
    }

    @Override
    protected Money id() {
        // Returning this makes add(null) give back the same instance.
        return this;
    }
}
