// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.plugins.network;

import com.facebook.flipper.core.FlipperPlugin;

/**
 * Would show network traffic in Flipper; here it shows nothing.
 */
public class NetworkFlipperPlugin implements FlipperPlugin {
    @Override
    public String getId() {
        return "Network";
    }
}
