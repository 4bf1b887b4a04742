/*
 * Declares the analytics events the app reports: setup through initialise and an optional Flurry
 * key, then one call for each tour, track, view or playback action.
 */
package uk.co.lanbetro.gpstour.analytics;

import android.content.Context;

public interface AnalyticsInterface {
    void initialise(Context context);
    void configureFlurry(Context context, String key);

    void tourSelected(String tourId);
    void trackPlayedByGps(String trackId);
    void trackPlayedManually(String trackId);
    void transcriptView(String trackId);
    void galleryView(String trackId);
    void mapViewed();
    void rewindTapped();
    void pauseTapped();
    void playTapped();
    void stopTapped();
    void forwardTapped();
    void resetTour();
}
