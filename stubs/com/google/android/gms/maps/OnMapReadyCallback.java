// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which needs Google Play services:
// told by SupportMapFragment.getMapAsync when its GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
