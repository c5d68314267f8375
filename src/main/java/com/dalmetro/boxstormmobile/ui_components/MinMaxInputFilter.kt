package com.dalmetro.boxstormmobile.ui_components

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit that would leave the field holding anything but a whole number from [min] to [max]; the field
 * may still be emptied.
 */
class MinMaxInputFilter(private val min: Int, private val max: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
        if (result.isEmpty() || result.toIntOrNull() in min..max) return null
        return ""
    }
}
