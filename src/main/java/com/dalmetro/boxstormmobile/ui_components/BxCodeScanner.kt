/*
 * Binds a CodeScanner to its CodeScannerView, lets taps on the view start or stop the camera
 * preview, and hands the scanner plus show and hide callbacks to a ScannerInputView.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.app.Activity
import android.content.Context
import android.view.View
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView

class BxCodeScanner(context: Context, val view: CodeScannerView) {
    private var codeScanner: CodeScanner = CodeScanner(context, view)

    private val showScannerView = { view.visibility = View.VISIBLE }
    private val hideScannerView = { view.visibility = View.GONE }

    init {
        view.setOnClickListener {
            // While previewing, a tap hides the view and releases the scanner's resources;
            // otherwise it restarts the preview without making the view visible again.
            if (codeScanner.isPreviewActive) {
                view.visibility = View.GONE
                codeScanner.releaseResources()
                codeScanner.stopPreview()
            } else {
                codeScanner.startPreview()
            }
        }
    }

    fun registerScannerInput(activity: Activity?, scannerInput: ScannerInputView) {
        scannerInput.hookUpButton(activity, codeScanner, showScannerView, hideScannerView)
    }
}
