/*
 * Supplies a do-nothing version of the tours service interface: every setter, playback command and
 * lifecycle method has an empty body, and every query returns a fixed value. Array and list
 * queries return new empty containers, while tour, track, configuration and title queries return
 * null. The two index queries return -1. No state is kept, so methods may be called in any order
 * and repeated calls always give the same result.
 */
package uk.co.lanbetro.gpstour.service;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;

/**
 * An empty ToursServiceInterface implementation that only returns default values.
 */
public class MockToursService implements ToursServiceInterface {
    @Override
    public void setMapRotationOn(boolean mapOnOff) {
    }

    @Override
    public boolean isMapRotationOn() {
        return false;
    }

    @Override
    public boolean isMapRotationAvailable() {
        return false;
    }

    @Override
    public void setupTours() {
    }

    @Override
    public ToursService.PlaybackState getPlaybackState() {
        // Reports that no track is selected, which agrees with getCurrentTrackIndex returning -1
        // and getTrackTitles returning an empty array.
        return ToursService.PlaybackState.NO_SELECTED_TRACK;
    }

    @Override
    public int getPlaybackProgress() {
        return 0;
    }

    @Override
    public boolean isDeniedPermissionToEnableGPS() {
        return false;
    }

    @Override
    public AppConfiguration getAppConfiguration() {
        // Returns null, so callers that read configuration values must check for null before using
        // it.
        return null;
    }

    @Override
    public void updatePlaybackPosition(float timeSliderPercentage, boolean finalAdjustment) {
    }

    @Override
    public void playbackRewind() {
    }

    @Override
    public void playbackPause() {
    }

    @Override
    public void playbackAdvance() {
    }

    @Override
    public void playbackResume() {
    }

    @Override
    public File[] getDiagnosticsFiles() {
        // A zero-length array rather than null, so callers can loop over it without a null check.
        return new File[0];
    }

    @Override
    public boolean isHardwareGPSAvailable() {
        // Unlike the other capability flags here, this one reports GPS hardware as present.
        return true;
    }

    @Override
    public AudioWaypoint getTrack(int position) {
        // Null for every position, since this service holds no tracks.
        return null;
    }

    @Override
    public void startLocationUpdates() {
    }

    @Override
    public String getPlaybackTimeElapsed() {
        // Time strings are null rather than empty, so code that formats or displays them has to
        // handle null.
        return null;
    }

    @Override
    public String getPlaybackTimeRemaining() {
        return null;
    }

    @Override
    public String getNextToPlayWaypointTitle() {
        return null;
    }


    @Override
    public String getPlayingWaypointTitle() {
        return null;
    }

    @Override
    public void restoreState() {
    }

    @Override
    public void saveState() {
    }

    @Override
    public void setGpsTriggerState(boolean isOn) {
    }

    @Override
    public boolean isGpsTriggerStateOn() {
        return false;
    }

    @Override
    public void setAskedUserForLocationAccess() {
    }

    @Override
    public void selectTrackAtIndex(int index) {
    }

    @Override
    public void resetTour() {
    }

    @Override
    public boolean updateContent() {
        // False tells the caller that no content was updated.
        return false;
    }

    @Override
    public Tour getTour(int position) {
        return null;
    }

    @Override
    public int getBackgroundColor() {
        // A fixed white background, whatever tour is asked about.
        return Color.WHITE;
    }

    @Override
    public void selectTour(int position) {
    }

    @Override
    public int getSelectedTourIndex() {
        // -1 means no tour is selected, so callers that use it as an array index must check it
        // first.
        return -1;
    }

    @Override
    public String[] getTrackTitles() {
        return new String[0];
    }

    @Override
    public boolean isShouldHideToursTab() {
        return false;
    }

    @Override
    public boolean isShouldShowMapButton() {
        return false;
    }

    @Override
    public boolean isShowGpxWaypoints() {
        return false;
    }

    @Override
    public boolean isShowJsonWaypoints() {
        return false;
    }

    @Override
    public int getDesiredLocationAccuracy() {
        // A fixed value of 100, whatever the configuration would say.
        return 100;
    }

    @Override
    public boolean isDiagnosticsEnabled() {
        return false;
    }

    @Override
    public boolean isShouldShowToursTab() {
        return false;
    }

    @Override
    public boolean isShouldShowUserLocationOnMap() {
        return false;
    }

    @Override
    public boolean isUpdatesDetected() {
        return false;
    }

    @Override
    public boolean isShouldShowInfoTab() {
        return false;
    }

    @Override
    public String[] getTourTitles() {
        return new String[0];
    }

    @Override
    public int getCurrentTrackIndex() {
        return -1;
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapGpxWaypoints() {
        // Each call builds a new list, so a caller that adds to it does not change what later
        // calls return.
        return new ArrayList<>();
    }

    @Override
    public List<LatLng> getCurrentTourMapTrack() {
        return new ArrayList<>();
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapJsonWaypoints() {
        return new ArrayList<>();
    }

    @Override
    public int getCurrentTourTrackColor() {
        // A fixed blue track colour, although the track it would colour is always empty.
        return Color.BLUE;
    }

    @Override
    public List<String> getGpsPlayedTrackTitles() {
        // A new empty list, since no track is ever recorded as played.
        return new ArrayList<>();
    }
}
