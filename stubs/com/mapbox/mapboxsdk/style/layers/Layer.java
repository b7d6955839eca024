// A plain stand-in for the Mapbox Maps SDK's style Layer that lets the app's code run: keeps the id,
// source and properties the app gives a layer. Written here because the Mapbox Maps SDK is not served
// on Maven Central here.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A style layer: its id, the source it draws and the properties set on it. The layer is visible
 * until its "visibility" is set to {@link Property#NONE}.
 */
public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    /** The id of the source this layer draws, or null for a layer without one. */
    public String getSourceId() {
        return sourceId;
    }

    /** Sets the given properties; a later value of a name replaces the earlier one. */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            // Values are only stored in this stub, while in the SDK each one goes to the native
            // layer and changes what the map draws.
            this.properties.put(property.name, property);
        }
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", Property.VISIBLE);
    }

    /** The property of that name as set, or one with a null value. */
    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> value = properties.get(name);
        return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, null);
    }
}
