// A plain stand-in for the Mapbox Maps SDK's PropertyValue that lets the app's code run: one layer
// property as the app sets it. Written here because the Mapbox Maps SDK is not served on Maven
// Central here.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * A property name (as in the style specification, e.g. "icon-image") and its value or expression.
 */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isExpression() {
        return value instanceof Expression;
    }

    public Expression getExpression() {
        return isExpression() ? (Expression) value : null;
    }

    public boolean isValue() {
        return !isNull() && !isExpression();
    }

    public T getValue() {
        return isValue() ? value : null;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", name, value);
    }
}
