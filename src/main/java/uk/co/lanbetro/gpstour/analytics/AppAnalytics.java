/*
 * Reports app events to Firebase Analytics and, once a Flurry key has been supplied, to Flurry as
 * well. initialise must run before any event method, because logEvent uses the Firebase instance
 * that initialise creates. Each public event method passes a fixed event name and up to three
 * optional parameters to logEvent. Content events share SELECT_CONTENT and differ by item name,
 * while the playback controls use their own event names and send no parameters.
 */
package uk.co.lanbetro.gpstour.analytics;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AppAnalytics implements AnalyticsInterface {

    /**
     * Set once Flurry is built; it stops Flurry from being built twice and decides whether
     * logEvent also sends to Flurry.
     */
    private boolean flurryEnabled;
    private FirebaseAnalytics mFirebaseAnalytics;

    public void initialise(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void configureFlurry(Context context, String apiKey) {
        // A null or empty key leaves Flurry off, so events go only to Firebase.
        if (flurryEnabled || apiKey == null || apiKey.isEmpty()) return;
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, apiKey);
        flurryEnabled = true;
    }

    /**
     * Null arguments are left out of both payloads rather than sent as empty values. Flurry gets
     * the same Firebase parameter keys, so both services receive matching names.
     */
    private void logEvent(String eventName, String item, String type, String id) {
        Bundle bundle = new Bundle();
        if (item != null) bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        if (type != null) bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        if (id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        mFirebaseAnalytics.logEvent(eventName, bundle);

        if (flurryEnabled) {
            Map<String, String> data = new HashMap<>();
            if (item != null) data.put(FirebaseAnalytics.Param.ITEM_NAME, item);
            if (type != null) data.put(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            if (id != null) data.put(FirebaseAnalytics.Param.ITEM_ID, id);
            FlurryAgent.logEvent(eventName, data);
        }

    }

    public void tourSelected(String tourId) {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Tour Selected", "Tour", tourId);
    }

    public void trackPlayedByGps(String trackId) {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Track played by GPS", "Track", trackId);
    }

    public void trackPlayedManually(String trackId) {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Track played manually", "Track", trackId);
    }

    public void transcriptView(String trackId) {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Transcript viewed for track", "Track", trackId);
    }

    public void galleryView(String trackId) {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Gallery viewed for track", "Track", trackId);
    }

    public void mapViewed() {
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, "Map Viewed", null, null);
    }

    public void rewindTapped() {
        logEvent("playback_rewind", null, null, null);
    }

    public void pauseTapped() {
        logEvent("playback_pause", null, null, null);
    }

    public void playTapped() {
        logEvent("playback_play", null, null, null);
    }

    public void stopTapped() {
        logEvent("playback_stop", null, null, null);
    }

    public void forwardTapped() {
        logEvent("playback_forward", null, null, null);
    }

    public void resetTour() {
        logEvent("reset_tour", null, null, null);
    }
}
