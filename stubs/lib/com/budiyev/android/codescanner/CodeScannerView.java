/*
 * Stand-in for the code scanner library's preview view (com.budiyev:code-scanner): the place in a layout where
 * the camera preview would show. It shows nothing; see CodeScanner.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
