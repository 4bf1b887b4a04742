/*
 * Describes a marker to draw on the map: a position and marker image name fixed at construction,
 * plus optional label text, colour, size, title and text-rectangle string that callers set
 * afterwards.
 */
package uk.co.lanbetro.gpstour.model;

import com.google.android.gms.maps.model.LatLng;

public class MapWaypoint {

    /**
     * Position and image name have no setters, so they stay as constructed; the text fields stay 0
     * or null until their setters are called.
     */
    private LatLng mLatLng;
    private String mMarkerImageName;
    private int mTextColor;
    private int mTextSize;
    private String mText;
    private String mTitle;
    private String mTextRect;

    public MapWaypoint(LatLng latLng, String markerImageName) {
        mLatLng = latLng;
        mMarkerImageName = markerImageName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getMarkerImageName() {
        return mMarkerImageName;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public String getTextRect() {
        return mTextRect;
    }

    public void setTextRect(String textRect) {
        mTextRect = textRect;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
