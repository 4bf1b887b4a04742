// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), which needs Google Play
// services: makes BitmapDescriptors that just remember their source (nothing is loaded or drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(assetName, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(null, image);
    }
}
