// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.core;

/**
 * The Flipper client; it connects to nothing.
 */
public interface FlipperClient {
    void addPlugin(FlipperPlugin plugin);

    void start();
}
