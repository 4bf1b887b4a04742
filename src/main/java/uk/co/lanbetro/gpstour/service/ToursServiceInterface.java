/*
 * Declares the calls the screens make on the tours service. The calls cover choosing a tour and
 * track, playback control and its progress text, GPS-triggered play and location access, the map's
 * track and waypoints, content updates, saving and restoring state, and the configuration flags
 * that decide which tabs and map layers appear. MainActivity only talks to the service through
 * these calls.
 */
package uk.co.lanbetro.gpstour.service;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.Tour;

/**
 * What the screens ask of the tours service.
 */
public interface ToursServiceInterface {
    void setMapRotationOn(boolean mapOnOff);
    boolean isMapRotationOn();
    boolean isMapRotationAvailable();
    void setupTours();
    ToursService.PlaybackState getPlaybackState();
    int getPlaybackProgress();
    boolean isDeniedPermissionToEnableGPS();
    AppConfiguration getAppConfiguration();
    void updatePlaybackPosition(float timeSliderPercentage, boolean finalAdjustment);
    void playbackRewind();
    void playbackPause();
    void playbackAdvance();
    void playbackResume();
    File[] getDiagnosticsFiles();
    boolean isHardwareGPSAvailable();
    AudioWaypoint getTrack(int position);
    void startLocationUpdates();
    String getPlaybackTimeElapsed();
    String getPlaybackTimeRemaining();
    String getNextToPlayWaypointTitle();
    String getPlayingWaypointTitle();
    void restoreState();
    void saveState();
    /**
     * GpsTriggerTest expects switching this off and on again to re-arm triggering for a tour that
     * has already been completed.
     */
    void setGpsTriggerState(boolean isOn);
    boolean isGpsTriggerStateOn();
    void setAskedUserForLocationAccess();
    void selectTrackAtIndex(int index);
    void resetTour();
    /**
     * MainActivity shows its update progress only when this returns true. The result of the update
     * arrives later as a local broadcast.
     */
    boolean updateContent();
    Tour getTour(int position);
    int getBackgroundColor();
    /**
     * GpsTriggerTest expects the played titles of the tour being left to be saved in user
     * preferences, and to be restored when that tour is chosen again.
     */
    void selectTour(int position);
    int getSelectedTourIndex();
    String[] getTrackTitles();
    boolean isShouldHideToursTab();
    boolean isShouldShowMapButton();
    boolean isShowGpxWaypoints();
    boolean isShowJsonWaypoints();
    int getDesiredLocationAccuracy();
    boolean isDiagnosticsEnabled();
    boolean isShouldShowToursTab();
    boolean isShouldShowUserLocationOnMap();
    boolean isUpdatesDetected();
    boolean isShouldShowInfoTab();
    String[] getTourTitles();
    int getCurrentTrackIndex();
    List<MapWaypoint> getCurrentTourMapGpxWaypoints();
    List<LatLng> getCurrentTourMapTrack();
    List<MapWaypoint> getCurrentTourMapJsonWaypoints();
    int getCurrentTourTrackColor();
    List<String> getGpsPlayedTrackTitles();
}
