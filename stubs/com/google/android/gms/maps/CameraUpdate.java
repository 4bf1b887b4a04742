// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which needs Google Play services:
// a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    // A bounds update centres on the bounds with bearing 0 and keeps the zoom (no tiles, so no zoom to fit).
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(current.zoom).bearing(0).build();
    }
}
