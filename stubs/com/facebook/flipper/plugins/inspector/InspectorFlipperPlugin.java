// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.plugins.inspector;

import android.content.Context;

import com.facebook.flipper.core.FlipperPlugin;

/**
 * Would show the view hierarchy in Flipper; here it shows nothing.
 */
public class InspectorFlipperPlugin implements FlipperPlugin {

    /**
     * Both arguments are ignored, unlike in Flipper's plugin.
     */
    public InspectorFlipperPlugin(Context context, DescriptorMapping descriptorMapping) {
    }

    @Override
    public String getId() {
        return "Inspector";
    }
}
