// A plain stand-in for Flipper (a desktop debugger's client, native code) that lets the app's code
// run: it does nothing. Written here because Flipper is not served on Maven Central here.
package com.facebook.flipper.plugins.inspector;

/**
 * How the layout inspector describes views; empty here.
 */
public class DescriptorMapping {

    public static DescriptorMapping withDefaults() {
        return new DescriptorMapping();
    }
}
