// A plain stand-in for budiyev's CodeScannerView that lets the app's code run: a plain view where
// the camera preview would be. Written here because com.budiyev code-scanner (the camera) is not
// served on Maven Central here.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The scanner's view; it shows no preview.
 */
public final class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        super(context);
    }

    /**
     * Reads none of the library's scanner attributes from attrs.
     */
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
