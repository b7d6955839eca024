// A plain stand-in for ZXing's Result, the decoded code that the budiyev code scanner hands to its
// DecodeCallback; it lets the app's code run. Written here because neither ZXing nor the code scanner
// is part of this build (the code scanner is not served on Maven Central here).
package com.google.zxing;

/**
 * The text of a decoded barcode.
 */
public final class Result {

    private final String text;

    public Result(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
