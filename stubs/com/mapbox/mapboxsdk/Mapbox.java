// A plain stand-in for the Mapbox Maps SDK's Mapbox entry point that lets the app's code run: it
// keeps the context and access token. Written here because the Mapbox Maps SDK (a native map
// renderer) is not served on Maven Central here.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * The SDK's singleton, made by the first getInstance call.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /**
     * Returns the singleton, made on the first call; a later call replaces the access token.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext() != null ? context.getApplicationContext() : context, accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
