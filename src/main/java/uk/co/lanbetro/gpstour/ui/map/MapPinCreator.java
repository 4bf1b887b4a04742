/*
 * Produces a map pin bitmap by drawing a text label, centred in a given rectangle, over a pin
 * image from assets. The constructor converts the text size and the rectangle from dp to pixels.
 * generateBitmapDescriptor draws the bitmap and records its size, so getWidth and getHeight return
 * 0 until it has been called.
 */
package uk.co.lanbetro.gpstour.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import uk.co.lanbetro.gpstour.ui.ImageUtils;
import uk.co.lanbetro.gpstour.ui.base.Density;

public class MapPinCreator {

    private final Context mContext;
    private final String mImagePath;
    private final RectF mBounds;
    private final String mText;
    private int mTextSize;
    private int mTextColor;
    private int mWidth;
    private int mHeight;

    /**
     * boundsString holds left, top, right and bottom in dp; textSize is also in dp.
     */
    public MapPinCreator(Context context, String imagePath, String text, String boundsString, int textSize, int textColor) {
        mContext = context;
        mImagePath = imagePath;
        mText = text;
        mTextColor = textColor;
        Density density = Density.fromDisplayMetrics(context);
        mTextSize = density.dpToPixels(textSize);
        mBounds = rectFromString(boundsString);
    }

    public BitmapDescriptor generateBitmapDescriptor() {
        Bitmap bitmap = generateModifiedBitmap();
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private RectF rectFromString(String boundsString) {
        // We have been given a string like this "10,12,14,16". We split on the commas and
        // extract each integer and turn them into a RectF.

        String[] parts = boundsString.split(",");
        // The first four values become left, top, right and bottom; fewer than four, or a part
        // that is not an integer, makes this throw.
        float[] coords = new float[parts.length];
        Density density = Density.fromDisplayMetrics(mContext);
        int index = 0;
        for (String part : parts) {
            coords[index++] = density.dpToPixels(Integer.parseInt(part));
        }
        return new RectF(coords[0], coords[1], coords[2], coords[3]);
    }

    private Bitmap generateModifiedBitmap() {
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(mContext, mImagePath);
        // Drawing goes onto a new ARGB_8888 bitmap of the same size as the asset, so the pin keeps
        // the asset's dimensions.
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);

        int paintFlags = Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG;
        Paint paint = new Paint(paintFlags);
        paint.setColor(mTextColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(mTextSize);

        canvas.drawBitmap(bitmap, 0, 0, paint);

        Rect boundingRect = new Rect();
        paint.getTextBounds(mText, 0, mText.length(), boundingRect);
        // The width comes from measureText and the height from the glyph bounds.
        float textWidth = paint.measureText(mText);
        float textHeight = boundingRect.height();

        // With left alignment, x puts the text's middle on the rectangle's centre; y is the
        // baseline, half the text height below the centre. For example, a centre of (40, 30),
        // width 20 and height 10 give x = 30 and y = 35.
        float x = mBounds.centerX() - (textWidth / 2.0f);
        float y = mBounds.centerY() + (textHeight / 2.0f);
        canvas.drawText(mText, x, y, paint);

        return canvasBitmap;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

}
