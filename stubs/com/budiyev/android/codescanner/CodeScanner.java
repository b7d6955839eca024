// A plain stand-in for budiyev's CodeScanner that lets the app's code run: it opens no camera and
// decodes nothing by itself; a test hands it a result with decode(). Written here because
// com.budiyev code-scanner (the camera) is not served on Maven Central here.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

/**
 * The scanner of a {@link CodeScannerView}. Results reach the decode callback only while the
 * preview runs (between startPreview and releaseResources).
 */
public final class CodeScanner {

    private DecodeCallback decodeCallback;
    private boolean previewActive;

    /**
     * Ignores both arguments, and startPreview only sets a flag; the library's scanner binds the
     * view and opens the camera.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    /**
     * The stand-in's entry for a test: hands [result] to the decode callback, as a decoded camera
     * frame would. Ignored while the preview is not running.
     */
    public void decode(Result result) {
        DecodeCallback callback = decodeCallback;
        if (previewActive && callback != null) callback.onDecoded(result);
    }
}
