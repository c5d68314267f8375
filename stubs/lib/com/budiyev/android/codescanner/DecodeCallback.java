/*
 * Stand-in for the code scanner library's callback (com.budiyev:code-scanner): receives each decoded code.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
