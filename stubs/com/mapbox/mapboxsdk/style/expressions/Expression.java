// A plain stand-in for the Mapbox Maps SDK's style Expression that lets the app's code run: keeps
// the expression the app builds (readable through toString(), in the style-spec JSON form) and
// evaluates the operators the app uses against a feature. Written here because the Mapbox Maps SDK
// is not served on Maven Central here.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

/**
 * An operator with its arguments, e.g. ["concat", "MARKER_", ["get", "guid"]].
 */
public class Expression {

    private final String operator;
    private final Expression[] arguments;

    Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression literal(Object object) {
        return new ExpressionLiteral(object);
    }

    /** The feature's property of that name. */
    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    /** The inputs as strings, joined. */
    public static Expression concat(Expression... input) {
        return new Expression("concat", input);
    }

    /** The input as a string ("true", "12", "" for none). */
    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    /** The output of the first stop whose label equals the input, else the default output. */
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        Expression[] args = new Expression[2 + stops.length * 2];
        args[0] = input;
        for (int i = 0; i < stops.length; i++) {
            args[1 + i * 2] = toExpression(stops[i].value);
            args[2 + i * 2] = toExpression(stops[i].output);
        }
        args[args.length - 1] = defaultOutput;
        return new Expression("match", args);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    private static Expression toExpression(Object value) {
        return value instanceof Expression ? (Expression) value : literal(value);
    }

    /**
     * The value of this expression for [feature], or null for an operator this stand-in does not
     * know. The map uses it to tell which icon a feature is drawn with.
     */
    public Object evaluate(Feature feature) {
        // Only get, concat, to-string and match are evaluated in this stub, unlike the SDK, which
        // also evaluates operators such as ==, all and has. Any other operator gives null, so
        // GeoJsonSource.querySourceFeatures, which keeps a feature only when the filter gives
        // Boolean.TRUE, drops every feature for a filter built from them.
        switch (operator) {
            case "get": {
                Object key = arguments[0].evaluate(feature);
                if (feature == null || key == null || !feature.hasProperty(key.toString())) return null;
                return unwrap(feature.getProperty(key.toString()));
            }
            case "concat": {
                StringBuilder builder = new StringBuilder();
                for (Expression argument : arguments) builder.append(asString(argument.evaluate(feature)));
                return builder.toString();
            }
            case "to-string":
                return asString(arguments[0].evaluate(feature));
            case "match": {
                Object input = arguments[0].evaluate(feature);
                for (int i = 1; i + 1 < arguments.length; i += 2) {
                    if (sameValue(input, arguments[i].evaluate(feature))) return arguments[i + 1].evaluate(feature);
                }
                return arguments[arguments.length - 1].evaluate(feature);
            }
            default:
                return null;
        }
    }

    private static Object unwrap(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) return primitive.getAsDouble();
            return primitive.getAsString();
        }
        return element.toString();
    }

    private static String asString(Object value) {
        if (value == null) return "";
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return value.toString();
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append('"');
        for (Expression argument : arguments) builder.append(", ").append(argument);
        return builder.append(']').toString();
    }

    /**
     * A fixed value.
     */
    public static class ExpressionLiteral extends Expression {
        private final Object literal;

        public ExpressionLiteral(Object object) {
            super("literal");
            this.literal = object;
        }

        @Override
        public Object evaluate(Feature feature) {
            return literal;
        }

        @Override
        public String toString() {
            return literal instanceof String ? "\"" + literal + "\"" : String.valueOf(literal);
        }
    }

    /**
     * A label and the output it stands for.
     */
    public static class Stop {
        final Object value;
        final Object output;

        public Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
