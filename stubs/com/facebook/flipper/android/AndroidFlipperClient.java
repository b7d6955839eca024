// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.android;

import android.content.Context;

import com.facebook.flipper.core.FlipperClient;
import com.facebook.flipper.core.FlipperPlugin;

/**
 * Hands out a client that ignores its plugins and never connects.
 */
public final class AndroidFlipperClient {

    private static final FlipperClient INSTANCE = new FlipperClient() {
        @Override
        public void addPlugin(FlipperPlugin plugin) {
        }

        @Override
        public void start() {
        }
    };

    private AndroidFlipperClient() {
    }

    /**
     * Ignores the context, which Flipper uses to set up its client.
     */
    public static FlipperClient getInstance(Context context) {
        return INSTANCE;
    }
}
