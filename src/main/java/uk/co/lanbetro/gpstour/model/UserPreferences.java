/*
 * Stores the user's settings in one private SharedPreferences file: the selected tour path, GPS
 * and map auto-rotation switches, a first-run flag, and the track paths already played for each
 * tour. Each setter writes with apply, which updates the in-memory values at once and saves to
 * disk in the background, and each getter supplies its own default for a missing key.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserPreferences {

    private static final String PREFS = "PREFS";
    private static final String PREF_SELECTED_TOUR = "SELECTED_TOUR";
    private static final String PREF_GPS = "GPS";
    private static final String PREF_TRACKS = "TRACKS";
    private static final String PREF_APP_ALREADY_RUN = "APP_ALREADY_RUN";
    private static final String PREF_MAP_AUTO_ROTATION = "MAP_AUTO_ROTATION";
    private final Context mContext;

    public UserPreferences(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setSelectedTour(String tourPath) {
        getSharedPreferences(mContext).edit().putString(PREF_SELECTED_TOUR, tourPath).apply();
    }

    public String getSelectedTour() {
        return getSharedPreferences(mContext).getString(PREF_SELECTED_TOUR, null);
    }

    public void clearSelectedTour() {
        getSharedPreferences(mContext).edit().remove(PREF_SELECTED_TOUR).apply();
    }

    public void setGpsPlayedTracks(List<String> trackPaths, Tour tour) {
        // Stored as a set, so order and duplicate paths are lost; a null tour throws
        // NullPointerException in keyForTour.
        getSharedPreferences(mContext).edit().putStringSet(keyForTour(PREF_TRACKS, tour), new HashSet<>(trackPaths)).apply();
    }

    public List<String> getGpsPlayedTracks(Tour tour) {
        if (tour==null) {
            return new ArrayList<>();
        }
        // The set returned by SharedPreferences is copied into a new list rather than handed out.
        Set<String> trackPaths = getSharedPreferences(mContext).getStringSet(keyForTour(PREF_TRACKS, tour), new HashSet<>());
        return new ArrayList<>(trackPaths);
    }

    public void setGps(boolean enabled) {
        getSharedPreferences(mContext).edit().putBoolean(PREF_GPS, enabled).apply();
    }

    public boolean getGps() {
        // GPS defaults to on when never set, while the first-run flag below defaults to false.
        return getSharedPreferences(mContext).getBoolean(PREF_GPS, true);
    }

    public void setAppAlreadyRun(boolean appAlreadyRun) {
        getSharedPreferences(mContext).edit().putBoolean(PREF_APP_ALREADY_RUN, appAlreadyRun).apply();
    }

    public boolean getIsAppAlreadyRun() {
        return getSharedPreferences(mContext).getBoolean(PREF_APP_ALREADY_RUN, false);
    }

    public boolean getIsMapRotationEnabled(boolean defaultValue) {
        boolean enabled = getSharedPreferences(mContext).getBoolean(PREF_MAP_AUTO_ROTATION, defaultValue);
        return enabled;
    }

    public void setMapRotationEnabled(boolean enabled) {
        getSharedPreferences(mContext).edit().putBoolean(PREF_MAP_AUTO_ROTATION, enabled).apply();
    }

    private String keyForTour(String key, Tour selectedTour) {
        // Keys by tour name, as "TRACKS_" followed by the name, so two tours with the same name
        // share one played-tracks entry.
        return key + "_" + selectedTour.getName();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
