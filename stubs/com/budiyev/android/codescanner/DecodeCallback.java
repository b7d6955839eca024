// A plain stand-in for budiyev's code scanner DecodeCallback that lets the app's code run. Written
// here because com.budiyev code-scanner (the camera) is not served on Maven Central here.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/**
 * Told each decoded code, off the main thread.
 */
public interface DecodeCallback {
    void onDecoded(Result result);
}
