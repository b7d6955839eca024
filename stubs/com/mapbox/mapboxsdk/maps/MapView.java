// A plain stand-in for the Mapbox Maps SDK's MapView that lets the app's code run: a plain view that
// holds a MapboxMap, hands it out through getMapAsync, tells the app's listeners about style loads
// and camera changes, and turns taps and drags on it into map clicks and camera moves. Nothing is
// drawn. Written here because the Mapbox Maps SDK (a native map renderer) is not served on Maven
// Central here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map view. Its lifecycle methods follow the hosting fragment's; after onDestroy no callback
 * is made any more.
 */
public class MapView extends FrameLayout {

    /** Told when a style has finished loading. */
    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    /** Told when the map could not load. */
    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    /** Told when the map has finished loading, after each style load. */
    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }

    /** Told after every camera change. */
    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnDidFinishLoadingStyleListener> didFinishLoadingStyleListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFailLoadingMapListener> didFailLoadingMapListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFinishLoadingMapListener> didFinishLoadingMapListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap mapboxMap;
    private boolean destroyed;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mapboxMap = new MapboxMap(this);
        setClickable(true);
    }

    /**
     * This and the other lifecycle calls except onDestroy do nothing here. In the SDK they start,
     * pause and stop its renderer, and onSaveInstanceState stores the map's state for a later
     * onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map to [callback] on the next main-thread turn. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The callback is always posted to a later main-thread turn here, even once the map
        // exists. The SDK calls it at once when its map is already ready.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) callback.onMapReady(mapboxMap);
            }
        });
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        didFinishLoadingStyleListeners.add(listener);
    }

    /** Kept; this stand-in loads every style, so the listeners are not called. */
    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        didFailLoadingMapListeners.add(listener);
    }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener listener) {
        didFinishLoadingMapListeners.add(listener);
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    void onStyleLoaded() {
        if (destroyed) return;
        for (OnDidFinishLoadingStyleListener listener : didFinishLoadingStyleListeners) {
            listener.onDidFinishLoadingStyle();
        }
        for (OnDidFinishLoadingMapListener listener : didFinishLoadingMapListeners) {
            listener.onDidFinishLoadingMap();
        }
    }

    void onCameraDidChange(boolean animated) {
        if (destroyed) return;
        for (OnCameraDidChangeListener listener : cameraDidChangeListeners) {
            listener.onCameraDidChange(animated);
        }
    }

    /**
     * A tap (down and up within the touch slop) is a map click at that point; a drag pans the map
     * under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) return false;
        // Only single-finger taps and pans are recognised here. The SDK's gesture handling also
        // zooms on pinch and double tap, rotates, tilts and flings the map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void pan(float dx, float dy) {
        Projection projection = mapboxMap.getProjection();
        PointF center = new PointF(getWidth() / 2f - dx, getHeight() / 2f - dy);
        LatLng target = projection.fromScreenLocation(center);
        mapboxMap.moveCameraByGesture(new CameraPosition.Builder().target(target).build());
    }
}
