/*
 * Loads images from the app's assets: one method builds a path under a folder named for the screen
 * density, the other decodes the asset at a path into a Bitmap.
 */
package uk.co.lanbetro.gpstour.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import uk.co.lanbetro.gpstour.ui.base.Density;

public class ImageUtils {

    /**
     * The asset path of an image drawn for the screen's density, e.g. images/xhdpi/pin1.png
     */
    public static String deviceDependentImageName(Context context, String name, String extension) {
        return "images/" + Density.fromDisplayMetrics(context).asString() + "/" + name + "." + extension;
    }

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        try (InputStream input = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // A missing or unreadable asset gives null rather than an exception.
            return null;
        }
    }
}
