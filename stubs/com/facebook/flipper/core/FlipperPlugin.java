// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.core;

/**
 * A Flipper plugin, known by its id.
 */
public interface FlipperPlugin {
    /**
     * Flipper's interface also has connection callbacks.
     */
    String getId();
}
