// Stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model), which needs Google Play services:
// the points and colour of a line the app adds to the map (GoogleMap.getPolylines() keeps them).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    // Test read-back.
    public List<LatLng> getPoints() {
        return points;
    }

    // Test read-back.
    public int getColor() {
        return color;
    }
}
