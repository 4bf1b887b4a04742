// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which needs Google Play services:
// draws no tiles; keeps the polylines, markers and camera the app gives it so tests can read them, and
// lets a test click or close a marker's info window to reach the app's listeners.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnMapLoadedCallback loadedCallback;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private boolean myLocationEnabled;
    private View view;

    GoogleMap() {
    }

    // Called by SupportMapFragment with its view (null when the view is destroyed).
    void setView(View view) {
        this.view = view;
        scheduleLoaded();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        scheduleLoaded();
    }

    // Fires the loaded callback once, after the map's view has been laid out.
    private void scheduleLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        final View v = view;
        if (callback == null || v == null) return;
        if (v.isLaidOut()) {
            v.post(() -> fireLoaded(callback));
            return;
        }
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fireLoaded(callback);
            }
        });
    }

    private void fireLoaded(OnMapLoadedCallback callback) {
        if (loadedCallback != callback) return;
        loadedCallback = null;
        callback.onMapLoaded();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    // The real one returns a Polyline; the app ignores it, so the options themselves are kept.
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // No animation: the camera moves at once and callback.onFinish() runs before this returns.
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // ---- Test read-backs ----

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    // As if the user tapped the marker's info window: calls the app's OnInfoWindowClickListener.
    public void clickInfoWindow(Marker marker) {
        checkOnMap(marker);
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    // As if the marker's info window closed: calls the app's OnInfoWindowCloseListener.
    public void closeInfoWindow(Marker marker) {
        checkOnMap(marker);
        if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
    }

    private void checkOnMap(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("marker is not on this map");
    }
}
