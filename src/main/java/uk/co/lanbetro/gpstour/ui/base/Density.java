/*
 * Sorts the screen density into five named buckets, gives each one its resource qualifier string,
 * and converts dp to pixels with a fixed multiplier per bucket.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Context;
import android.util.DisplayMetrics;

public enum Density {
    MDPI,
    HDPI,
    XHDPI,
    XXHDPI,
    XXXHDPI;

    /**
     * Each bucket includes its upper threshold. For example, 320 dpi gives XHDPI and 400 dpi gives
     * XXHDPI. Anything at or below DENSITY_MEDIUM, including lower densities, stays MDPI.
     */
    public static Density fromDisplayMetrics(Context context) {
        Density d = MDPI;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density > DisplayMetrics.DENSITY_MEDIUM) {
            if (density <= DisplayMetrics.DENSITY_HIGH) {
                d = HDPI;
            } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
                d = XHDPI;
            } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
                d = XXHDPI;
            } else {
                d = XXXHDPI;
            }
        }
        return d;
    }

    public String asString() {
        switch (this) {
            case HDPI:
                return "hdpi";
            case XHDPI:
                return "xhdpi";
            case XXHDPI:
                return "xxhdpi";
            case XXXHDPI:
                return "xxxhdpi";
            case MDPI:
            default:
                return "mdpi";
        }
    }

    /**
     * The multiplier comes from the bucket, not the exact dpi, and the cast truncates. For
     * example, 5 dp at HDPI gives 7.5, which becomes 7 px; MDPI keeps 1.0.
     */
    public int dpToPixels(int dp) {
        float multiplier = 1.0f;
        switch(this) {
            case HDPI:
                multiplier = 1.5f;
                break;
            case XHDPI:
                multiplier = 2.0f;
                break;
            case XXHDPI:
                multiplier = 3.0f;
                break;
            case XXXHDPI:
                multiplier = 4.0f;
                break;
        }
        return (int)(dp * multiplier);
    }
}
