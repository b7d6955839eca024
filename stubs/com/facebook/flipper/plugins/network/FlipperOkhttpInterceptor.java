// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.plugins.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Passes every request on unchanged and reports nothing.
 */
public class FlipperOkhttpInterceptor implements Interceptor {

    /**
     * The plugin is ignored; Flipper's interceptor reports traffic to it.
     */
    public FlipperOkhttpInterceptor(NetworkFlipperPlugin plugin) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
