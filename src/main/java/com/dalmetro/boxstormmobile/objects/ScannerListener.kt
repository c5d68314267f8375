/*
 * Writes scanned barcode text into a text input; subclasses can override the open method to change
 * this.
 */
package com.dalmetro.boxstormmobile.objects

import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.Result

open class ScannerListener {
    open fun onScanComplete(result: Result, textInput: TextInputLayout) {
        // Does nothing when the layout has no EditText.
        textInput.editText?.setText(result.text)
    }
}
