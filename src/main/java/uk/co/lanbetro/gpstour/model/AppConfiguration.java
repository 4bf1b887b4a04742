/*
 * Holds the app-wide settings and theme colours parsed from the bundled config.json asset.
 * readFromAssets hands the type to JsonConfigReader, whose Gson instance fills the public fields
 * by reflection, and getTrackColor turns one stored colour string into an Android colour int
 * through the BaseModel helper. Keys missing from the JSON leave a field at its Java default, so
 * booleans read false, ints 0 and strings null.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class AppConfiguration extends BaseModel {

    //region Public
    public String appName;
    /**
     * Unannotated fields are matched through the underscore naming policy, so this one reads the
     * key "debug" and autoWaypointNumbers reads "auto_waypoint_numbers"; renaming a field changes
     * the JSON key it expects.
     */
    public boolean debug;
    public String apiKey;
    public String apiBaseUrl;
    public boolean showInfoTab;
    public boolean showMap;
    public boolean showUserLatLong;
    public boolean autoWaypointNumbers;
    public boolean showGpxWaypoints;
    public boolean showJsonWaypoints;
    public boolean contentUpdateOnTours;
    public boolean toursTabDisable;
    /**
     * As with the other ints, a missing key leaves 0 here rather than failing the parse.
     */
    public int triggerDistance;
    public int disableLocationAfter;
    public String backgroundColor;
    public boolean showJsonWaypointNumbers;
    public String jsonWaypointNumbersRect;
    public int jsonWaypointNumbersFontSize;
    public String jsonWaypointNumbersColor;
    /**
     * Colour string read by getTrackColor; it may omit the leading #, so "ff0000" and "#ff0000"
     * give the same colour.
     */
    public String trackColor;
    public boolean googleMapsUserIndicator;
    public String infoTabPage;
    public boolean alwaysOpenOnHelp;
    public boolean fixedOrder;
    public boolean autoMapRotationAvailable;
    public boolean autoMapRotationDefaultEnabled;
    public boolean tracksShouldComplete;
    public int locationAccuracy;
    public String flurryAndroid;
    public boolean queueTracks;
    public boolean userPlayModifiesOrder;

    @SerializedName("themeNavBarBackgroundColor")
    public String themeNavBarBackgroundColor;
    @SerializedName("themeNavBarTextColor")
    public String themeNavBarTextColor;
    @SerializedName("themeNavBarIconTintColor")
    public String themeNavBarIconTintColor;
    @SerializedName("themeTabBarBackgroundColor")
    public String themeTabBarBackgroundColor;
    @SerializedName("themeTabBarSelectedIconColor")
    public String themeTabBarSelectedIconColor;
    @SerializedName("themeTabBarSelectedIconTextColor")
    public String themeTabBarSelectedIconTextColor;
    @SerializedName("themeTabBarUnselectedIconColor")
    public String themeTabBarUnselectedIconColor;
    @SerializedName("themeTabBarUnselectedIconTextColor")
    public String themeTabBarUnselectedIconTextColor;
    @SerializedName("themeSwitchOnColor")
    public String themeSwitchOnColor;
    @SerializedName("themeSwitchOffColor")
    public String themeSwitchOffColor;
    @SerializedName("themeDefaultTintColor")
    public String themeDefaultTintColor;
    @SerializedName("themePlayTouchedColor")
    public String themePlayTouchedColor;
    @SerializedName("themePlayNormalColor")
    public String themePlayNormalColor;
    @SerializedName("themePauseTouchedColor")
    public String themePauseTouchedColor;
    @SerializedName("themePauseNormalColor")
    public String themePauseNormalColor;
    @SerializedName("themeRewindTouchedColor")
    public String themeRewindTouchedColor;
    @SerializedName("themeRewindNormalColor")
    public String themeRewindNormalColor;
    @SerializedName("themeForwardTouchedColor")
    public String themeForwardTouchedColor;
    @SerializedName("themeForwardNormalColor")
    public String themeForwardNormalColor;
    @SerializedName("themeTourResetButtonColor")
    public String themeTourResetButtonColor;
    @SerializedName("themeTourInfoButtonColor")
    public String themeTourInfoButtonColor;
    @SerializedName("themeProgressUnplayedColor")
    public String themeProgressUnplayedColor;
    @SerializedName("themeProgressPlayedColor")
    public String themeProgressPlayedColor;
    @SerializedName("themeSwitchThumbColor")
    public String themeSwitchThumbColor;
    @SerializedName("themeDividerColor")
    public String themeDividerColor;
    //endregion

    public int getTrackColor() {
        // A null trackColor throws NullPointerException inside colorFromString, and text that
        // Color.parseColor cannot read throws IllegalArgumentException.
        return colorFromString(this.trackColor);
    }

    public static AppConfiguration readFromAssets(Context context) {
        JsonConfigReader<AppConfiguration> reader = new JsonConfigReader<>();
        TypeToken<AppConfiguration> typeToken = new TypeToken<AppConfiguration>() {};
        // The asset is read and parsed again on every call, with nothing cached; the anonymous
        // TypeToken above carries the concrete type to Gson.
        return reader.generateConfigFromAssets(context, "config.json", typeToken);
    }
}
