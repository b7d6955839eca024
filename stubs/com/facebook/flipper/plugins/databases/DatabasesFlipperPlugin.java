// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.plugins.databases;

import android.content.Context;

import com.facebook.flipper.core.FlipperPlugin;

/**
 * Would show the app's databases in Flipper; here it shows nothing.
 */
public class DatabasesFlipperPlugin implements FlipperPlugin {

    /**
     * Ignores the context Flipper's plugin uses to find databases.
     */
    public DatabasesFlipperPlugin(Context context) {
    }

    @Override
    public String getId() {
        return "Databases";
    }
}
