// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which needs Google Play services:
// a marker image, remembering the asset name or bitmap it was made from (see BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final String assetName;
    private final Bitmap bitmap;

    BitmapDescriptor(String assetName, Bitmap bitmap) {
        this.assetName = assetName;
        this.bitmap = bitmap;
    }

    // Test read-back: the asset path given to fromAsset, or null.
    public String getAssetName() {
        return assetName;
    }

    // Test read-back: the bitmap given to fromBitmap, or null.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
