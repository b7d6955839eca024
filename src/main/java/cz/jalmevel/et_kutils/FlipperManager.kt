/*
 * Registers the Flipper debugging client with network, layout inspector, database and
 * shared-preferences plugins, and lets an OkHttp builder send its traffic to that same network
 * plugin. The network plugin is kept in the object's state, so init must run before
 * addFlipperInterceptor, or the interceptor is built with null.
 */
package cz.jalmevel.et_kutils

import android.app.Application
import com.facebook.flipper.android.AndroidFlipperClient
import com.facebook.flipper.plugins.databases.DatabasesFlipperPlugin
import com.facebook.flipper.plugins.inspector.DescriptorMapping
import com.facebook.flipper.plugins.inspector.InspectorFlipperPlugin
import com.facebook.flipper.plugins.network.FlipperOkhttpInterceptor
import com.facebook.flipper.plugins.network.NetworkFlipperPlugin
import com.facebook.flipper.plugins.sharedpreferences.SharedPreferencesFlipperPlugin
import com.facebook.soloader.SoLoader
import okhttp3.OkHttpClient

object FlipperManager {

    private var networkFlipperPlugin: NetworkFlipperPlugin? = null

    fun init(app: Application) {

        // Flipper's native code is loaded through SoLoader, so this has to run before the client
        // instance is obtained.
        SoLoader.init(app, false)

        val client = AndroidFlipperClient.getInstance(app)

        networkFlipperPlugin = NetworkFlipperPlugin()

        client.addPlugin(networkFlipperPlugin)
        client.addPlugin(InspectorFlipperPlugin(app, DescriptorMapping.withDefaults()))
        client.addPlugin(DatabasesFlipperPlugin(app))
        client.addPlugin(SharedPreferencesFlipperPlugin(app))

        client.start()
    }

    fun addFlipperInterceptor(httpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {

        // As a network interceptor, it sees each request as actually sent over the connection,
        // including redirects and retries.
        httpClientBuilder.addNetworkInterceptor(FlipperOkhttpInterceptor(networkFlipperPlugin))

        return httpClientBuilder

    }
}
