// A plain stand-in for the Mapbox Maps SDK's style Source that lets the app's code run. Written here
// because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.style.sources;

/**
 * A data source of a style, known by its id.
 */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
