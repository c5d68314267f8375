/*
 * Combines a hinted text field with a button that starts a camera code scan and puts the decoded
 * result into that field. The hint comes from the view's XML attributes when it is inflated.
 * hookUpButton must be called before the button does anything. On each click it installs a decode
 * callback, then starts the preview. The callback then stops the preview and hands the result to
 * scannerListener and the caller's finish callback.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.objects.ScannerListener
import com.dalmetro.boxstormmobile.util.AppUtil
import com.dalmetro.boxstormmobile.util.PermissionUtil
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import com.google.android.material.textfield.TextInputLayout

class ScannerInputView(context: Context, attrs: AttributeSet?): RelativeLayout(context, attrs) {
    var scannerListener = ScannerListener()
    val textInput: TextInputLayout
    val button: ImageButton

    private companion object {
        @Deprecated("Do not use")
        private const val VIBRATION_DURATION: Long = 150
    }

    init {
        inflate(context, R.layout.scanner_input_view, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScannerInputView)

        textInput = findViewById(R.id.scanner_input_view_text)
        button = findViewById(R.id.scanner_input_view_button)

        // Index 0 is the first attribute declared in the ScannerInputView styleable. The array is
        // recycled once read because it is not used again.
        textInput.hint = typedArray.getString(0)
        typedArray.recycle()
    }

    fun hookUpButton(activity: Activity?, codeScanner: CodeScanner, start: () -> Unit, finish: () -> Unit) {
        button.setOnClickListener {
            if(PermissionUtil.hasScanPermission(context)) {
                // Each click replaces the scanner's callback, so only the most recent click's
                // handling applies.
                codeScanner.decodeCallback = DecodeCallback { result ->
                    AppUtil.vibrate(context, VIBRATION_DURATION)
                    // If activity is null, the result is never delivered and finish never runs,
                    // but the preview is still stopped.
                    activity?.runOnUiThread {
                        scannerListener.onScanComplete(result, textInput)
                        finish()
                    }
                    codeScanner.stopPreview()
                }
                codeScanner.startPreview()
                start()
            }
        }
    }

    /**
     * Returns an empty string when the layout has no edit text.
     */
    fun getText() = textInput.editText?.text?.toString() ?: ""
    fun setText(text: String?) = textInput.editText?.setText(text)
}
