// A plain stand-in for the Mapbox Maps SDK's GeoJsonSource that lets the app's code run: keeps the
// features the app puts in, for the map to draw and hit-test and for a reader to query. Written here
// because the Mapbox Maps SDK is not served on Maven Central here.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A source holding GeoJSON features.
 */
public class GeoJsonSource extends Source {

    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    /**
     * Replaces the features with a copy of these, so later changes to the app's objects show only
     * when they are set again, as with the SDK; null empties the source.
     */
    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection != null
                ? FeatureCollection.fromJson(featureCollection.toJson()).features() : null;
        features = list != null ? list : Collections.<Feature>emptyList();
    }

    /** Replaces the features with one feature of that geometry. */
    public void setGeoJson(Geometry geometry) {
        setGeoJson(FeatureCollection.fromFeature(Feature.fromGeometry(geometry)));
    }

    /**
     * Copies of the source's features, in order; with a filter, those for which it gives true.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        // Every feature is returned here, once each, while the SDK returns only features in tiles
        // already loaded, and a feature that crosses tile borders can come back more than once.
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) {
                result.add(Feature.fromJson(feature.toJson()));
            }
        }
        return result;
    }
}
