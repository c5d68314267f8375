package com.dalmetro.boxstormmobile.ui_components

import android.text.InputFilter

/**
 * Keeps a field to at most [max] characters.
 */
class MaxLengthInputFilter(max: Int) : InputFilter by InputFilter.LengthFilter(max)
