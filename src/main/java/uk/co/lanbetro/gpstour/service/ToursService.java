/*
 * Runs a GPS-triggered audio tour as an Android service that bound clients reach through
 * LocalBinder and ToursServiceInterface. onCreate reads the app configuration, then builds the
 * updater, analytics, TourManager, LocationHelper and a PlaylistManager/AudioPlayer pair, and
 * restores saved state last. Location fixes arrive in locationUpdated, which filters them by the
 * GPS preference and accuracy, matches a nearby waypoint, and then replaces or extends the
 * playlist queue according to configuration flags. The played track paths of the selected tour
 * (mGpsPlayedTracks) and the highest triggered index (mLastTrackTriggeredByGps) are shared state:
 * saveState persists them through UserPreferences and restoreTourState reloads them. UI changes
 * are announced through local broadcasts.
 */
package uk.co.lanbetro.gpstour.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lanbetro.gpstour.Diagnostics.DiagnosticsConfigurator;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.audio.AudioPlayer;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.model.PlaylistManager;
import uk.co.lanbetro.gpstour.model.PlaylistRequest;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.TourManager;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.webservice.Updater;

public class ToursService extends Service implements LocationHelper.LocationHelperDelegate, ToursServiceInterface {
    private static final Logger LOG = LoggerFactory.getLogger(ToursService.class);

    /**
     * Built from the class name so the action string is specific to this service; sent after every
     * playback or state change that the UI must redraw.
     */
    public static final String UPDATE_INTENT = ToursService.class.getName() + "-update";
    /**
     * Sent when the tour is switched or reset, or when a location fix changes the queue, so
     * listeners can reload track lists rather than only refresh playback.
     */
    public static final String TOUR_OR_TRACKS_CHANGED_INTENT = ToursService.class.getName() + "-tour_changed";
    /**
     * Set to true on the intent that the notification action uses to open MainActivity.
     */
    public static final String EXTRA_SHOW_PLAYLIST = "SHOW_PLAYLIST";
    /**
     * Only an intent carrying this action, with the GPS preference on, makes onStartCommand
     * promote the service to the foreground.
     */
    public static final String ACTION_START_FOREGROUND = "START_FOREGROUND";
    /**
     * Shared by startForeground and the cancel in onDestroy, so both must use the same value for
     * the notification to be removed.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;
    private final IBinder mBinder = new LocalBinder();
    private TourManager mTourManager;
    private PlaylistManager mPlaylistManager;
    private AudioPlayer mAudioPlayer;
    private LocationHelper mLocationHelper;
    private AppConfiguration mAppConfiguration;
    /**
     * Holds track paths, not titles, in the order they were recorded, with no duplicates.
     * requestForTrackPath's callback appends to it, and restoreTourState and resetTour replace the
     * whole list.
     */
    private List<String> mGpsPlayedTracks;
    private DiagnosticsConfigurator mDiagnosticsConfigurator;
    private Updater mUpdater;
    /**
     * Highest track index triggered so far, or -1 when none. With fixedOrder set, only index
     * mLastTrackTriggeredByGps + 1 may be triggered next.
     */
    private int mLastTrackTriggeredByGps;
    /**
     * Held in memory only and set only by setAskedUserForLocationAccess, so it starts false again
     * each time the service is created.
     */
    private boolean mAskedUserForLocationAccess;
    private boolean mIsMapRotationOn;

    /**
     * getPlaybackState derives these from the player: PLAYING is checked first, then PAUSED, and
     * anything else counts as NO_SELECTED_TRACK.
     */
    public enum PlaybackState {
        NO_SELECTED_TRACK,
        PLAYING,
        PAUSED
    }

    /**
     * getService has package access, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class LocalBinder extends Binder {
        ToursService getService() {
            return ToursService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * The intent can be null when the system restarts a sticky service, hence the guard. Without
     * the action or with GPS off, the call only returns START_STICKY.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_START_FOREGROUND) && this.isGpsTriggerStateOn()) {
            LOG.info("Starting foreground service notification");
            this.startForeground(NOTIFY_SERVICE_ID, this.getNotification());
            // Connects location updates after going to the foreground, even though onCreate has
            // already called connect.
            this.mLocationHelper.connect();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.debug("ToursService onDestroy");
        // Stops location updates first so no fix is handled while state is being saved. The saved
        // state is what the next onCreate reloads through restoreState.
        this.mLocationHelper.disconnect();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_SERVICE_ID);
        this.saveState();
        super.onDestroy();
    }

    /**
     * Wraps a path in a request whose callback does the bookkeeping. A user-chosen track
     * (playedViaGps false) is recorded only when userPlayModifiesOrder is set. The contains check
     * keeps the list free of duplicates.
     */
    private PlaylistRequest requestForTrackPath(final String trackPath, final boolean playedViaGps) {
        return new PlaylistRequest(trackPath, new Function0<Void>() {
            @Override
            public Void invoke() {
                if (playedViaGps || mAppConfiguration.userPlayModifiesOrder) {
                    // Remember track has been triggered
                    if (!ToursService.this.mGpsPlayedTracks.contains(trackPath)) {
                        ToursService.this.mGpsPlayedTracks.add(trackPath);
                    }
                    // Disconnect GPS if the tour is now completed
                    if (ToursService.this.isCurrentTourCompleted()) {
                        ToursService.this.mLocationHelper.disconnect();
                    }
                }
                // Function0<Void> needs a value to be returned, and null is the only possible one.
                return null;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The configuration must be read first because nearly every later step and getter reads
        // mAppConfiguration.
        this.mAppConfiguration = AppConfiguration.readFromAssets(this);
        // The updater is created only when both the API key and the base URL are present.
        // Otherwise mUpdater stays null, and isUpdatesDetected and updateContent return false.
        if (this.mAppConfiguration.apiKey != null && this.mAppConfiguration.apiBaseUrl != null) {
            this.mUpdater = new Updater(this, this.mAppConfiguration.apiKey, this.mAppConfiguration.apiBaseUrl, this.mAppConfiguration);
            this.mUpdater.checkIfUpdatesAvailable();
        }
        // The service logs events also when the system starts it with no activity
        AnalyticsManager.getInstance().getAnalytics().initialise(this);
        if (this.mAppConfiguration.flurryAndroid != null) {
            AnalyticsManager.getInstance().getAnalytics().configureFlurry(this, this.mAppConfiguration.flurryAndroid);
        }
        this.mTourManager = new TourManager(this);
        // Tours are loaded before the location helper starts, so a fix arriving early can be
        // matched against waypoints.
        this.setupTours();
        this.mLocationHelper = new LocationHelper(this, this, true);
        this.mLocationHelper.connect();
        this.mLocationHelper.setGpsTriggerOn(this.isGpsTriggerStateOn());
        this.mPlaylistManager = new PlaylistManager(new ArrayList<>());
        // The player and the playlist manager reference each other: the player gets the manager,
        // and the manager then gets the player as its delegate.
        this.mAudioPlayer = new AudioPlayer(this, this.mPlaylistManager);
        this.mPlaylistManager.setDelegate(this.mAudioPlayer);
        this.mDiagnosticsConfigurator = new DiagnosticsConfigurator(this);
        this.mDiagnosticsConfigurator.configure(this.mAppConfiguration.debug);
        // Reset before restoreState, which recomputes the value from the saved played tracks.
        // restoreState runs last because it needs the tour and playlist managers and sends a
        // broadcast.
        this.mLastTrackTriggeredByGps = -1;
        this.restoreState();
        LOG.info("ToursService initialised");
    }

    /**
     * Played tracks are stored per tour, so nothing is written when no tour is selected.
     */
    private void savePlayedTracks() {
        Tour currentTour = this.mTourManager.getSelectedTour();

        if (currentTour == null) {
            return;
        }

        UserPreferences prefs = new UserPreferences(this);
        prefs.setGpsPlayedTracks(this.mGpsPlayedTracks, currentTour);
    }

    private Notification getNotification() {
        // A channel ID is assigned only on Android O and later, where notification channels exist.
        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = this.createNotificationChannel();
        }

        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.putExtra(EXTRA_SHOW_PLAYLIST, true);

        PendingIntent contentIntent = null;
        // FLAG_IMMUTABLE is added only from API M, where the flag first exists. Request code 0
        // with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and refresh its
        // extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String notificationText = "Your location is being monitored so that audio can be played based on your location. You can turn this off by disabling GPS from within the app.";

        // setOngoing keeps the notification from being swiped away while location audio triggering
        // is active.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .addAction(R.mipmap.ic_launcher, "Show App", contentIntent)
            .setContentTitle("Location audio triggering on")
            .setContentText(notificationText)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_service_on)
            .setWhen(System.currentTimeMillis())
            .build();
    }

    /**
     * Reuses an existing channel with the fixed ID when one is found, and creates it with low
     * importance and private lockscreen visibility only when it is missing. The returned ID is the
     * one the builder uses.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "gpstour";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = null;
        if (notificationManager.getNotificationChannels() != null) {
            for (NotificationChannel n : notificationManager.getNotificationChannels()) {
                if (n.getId().equals(NOTIFICATION_CHANNEL_ID)) {
                    notificationChannel = n;
                    break;
                }
            }
        }

        if (notificationChannel == null) {
            String channelName = "Tour Service";
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return notificationChannel.getId();
    }

    @Override
    public void startLocationUpdates() {
        this.mLocationHelper.connect();
    }

    @Override
    public boolean isShouldHideToursTab() {
        // The tab is hidden exactly when there is a single tour, whatever isShouldShowToursTab
        // returns.
        return this.mTourManager.getTourCount() == 1;
    }

    @Override
    public boolean isShouldShowToursTab() { return !this.mAppConfiguration.toursTabDisable; }

    @Override
    @NonNull
    public String[] getTourTitles() {
        return this.mTourManager.getTourTitles();
    }

    @Override
    public int getSelectedTourIndex() {
        return this.mTourManager.getSelectedTourIndex();
    }

    @Override
    public Tour getTour(int tourIndex) {
        return this.mTourManager.getTour(tourIndex);
    }

    @Override
    public void selectTour(int tourIndex) {
        LOG.info("Tour " + tourIndex + " selected");

        this.mPlaylistManager.stop();
        this.saveState();
        this.mTourManager.selectTour(tourIndex);
        this.restoreTourState();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));
        this.broadcastUpdate();
    }

    @Override
    @NonNull
    public List<String> getGpsPlayedTrackTitles() {
        return this.mTourManager.getTrackTitlesForPaths(this.mGpsPlayedTracks);
    }

    @Override
    public AudioWaypoint getTrack(int trackIndex) {
        // Returns null when no tour is selected. An index outside the waypoint array throws
        // ArrayIndexOutOfBoundsException.
        Tour tour = this.mTourManager.getSelectedTour();
        if (tour == null)
            return null;
        return tour.getWaypoints()[trackIndex];
    }

    @Override
    @NonNull
    public String[] getTrackTitles() {
        return this.mTourManager.getTrackTitles();
    }

    @Override
    public int getCurrentTrackIndex() {
        // Returns -1 when nothing is loaded in the playlist. Otherwise the index is found by
        // matching the track's path within the selected tour.
        String currentTrackFilename = this.mPlaylistManager.getCurrentTrackFilename();
        if (currentTrackFilename == null) {
            return -1;
        }
        return this.mTourManager.trackIndexWithPath(currentTrackFilename);
    }

    @Override
    public PlaybackState getPlaybackState() {
        if (this.mAudioPlayer.isPlaying())
            return PlaybackState.PLAYING;
        if (this.mAudioPlayer.isPaused())
            return PlaybackState.PAUSED;
        return PlaybackState.NO_SELECTED_TRACK;
    }

    @Override
    @NonNull
    public String getPlaybackTimeElapsed() {
        return formatSeconds(this.mAudioPlayer.getTimeElapsed(), false);
    }

    @Override
    @NonNull
    public String getPlaybackTimeRemaining() {
        return formatSeconds(this.mAudioPlayer.getTimeRemaining(), true);
    }

    /**
     * Example: 125 seconds gives minutes = floor(2.08) = 2 and seconds = floor(125 − 120) = 5, so
     * the result is "02:05", or "-02:05" when negative is true. There is no hours field, so 3725
     * seconds becomes "62:05". Locale.UK keeps the digits ASCII.
     */
    @NonNull
    private String formatSeconds(int seconds, boolean negative) {
        float minutes = (float)Math.floor(seconds / 60.0D);
        return String.format(Locale.UK, "%s%02.0f:%02d", negative ? "-" : "", minutes, (int)Math.floor(seconds - minutes * 60.0D));
    }

    @Override
    public int getPlaybackProgress() {
        return this.mAudioPlayer.getPlaybackProgress();
    }

    @Override
    public void playbackRewind() {
        this.mPlaylistManager.rewind();

        this.broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().rewindTapped();
    }

    @Override
    public void playbackPause() {
        this.mPlaylistManager.pause();

        this.broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().pauseTapped();
    }

    @Override
    public void playbackResume() {
        this.mPlaylistManager.resume();

        this.broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().playTapped();
    }

    @Override
    public void updatePlaybackPosition(float timeSliderPercentage, boolean finalAdjustment) {
        // A slider value of 1.0 or more is dropped without seeking or broadcasting, so only
        // positions before the end are applied.
        if (timeSliderPercentage < 1.0F) {
            this.mPlaylistManager.updatePosition(timeSliderPercentage, finalAdjustment);
            this.broadcastUpdate();
        }
    }

    public void playbackStop() {
        this.mPlaylistManager.stop();

        this.broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().stopTapped();
    }

    @Override
    public void playbackAdvance() {
        this.mPlaylistManager.advance();

        this.broadcastUpdate();
        AnalyticsManager.getInstance().getAnalytics().forwardTapped();
    }

    @Override
    public void selectTrackAtIndex(int trackIndex) {
        // Returns early when no tour is selected, when the track has no audio path, or when that
        // path is already current, so tapping the playing track does not restart it.
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return;
        }

        List<String> trackPaths = this.mTourManager.getTrackPaths(trackIndex, true);
        if (trackPaths.isEmpty()) {
            return;
        }

        String trackPath = trackPaths.get(0);

        String currentTrackFilename = this.mPlaylistManager.getCurrentTrackFilename();
        if (currentTrackFilename != null && currentTrackFilename.equals(trackPath)) {
            return;
        }

        // playedViaGps is false, so the track counts as played only when userPlayModifiesOrder is
        // set. With nothing playing or paused the request goes to the front of the queue;
        // otherwise it replaces the current track.
        PlaylistRequest request = requestForTrackPath(trackPath, false);
        if (this.getPlaybackState() == PlaybackState.NO_SELECTED_TRACK) {
            this.mPlaylistManager.addAtStartOfQueue(request, true);
        } else {
            this.mPlaylistManager.replaceCurrentTrack(request, true);
        }

        this.broadcastUpdate();
        String trackTitle = Localiser.INSTANCE.translate(this.mTourManager.getTrackTitles()[trackIndex]);
        AnalyticsManager.getInstance().getAnalytics().trackPlayedManually(trackTitle);
        // Only raises the marker. With a last value of 2, picking track 5 moves it to 5, while
        // picking track 1 leaves it at 2, so a later fixedOrder check expects track 6.
        if (this.mAppConfiguration.userPlayModifiesOrder && trackIndex > this.mLastTrackTriggeredByGps) {
            this.mLastTrackTriggeredByGps = trackIndex;
        }
    }

    @Override
    public List<LatLng> getCurrentTourMapTrack() {
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return null;
        }
        return this.mTourManager.getCurrentGpxTrack();
    }

    @Override
    public int getCurrentTourTrackColor() {
        // Returns -1 when no tour is selected. A non-empty colour on the tour takes precedence
        // over the configured default.
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return -1;
        }

        String trackColor = this.mTourManager.getSelectedTour().getTrackColor();
        if (trackColor != null && !trackColor.isEmpty()) {
            return this.mAppConfiguration.colorFromString(trackColor);
        }

        return this.mAppConfiguration.getTrackColor();
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapGpxWaypoints() {
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return null;
        }
        return this.mTourManager.getCurrentGpxWaypoints();
    }

    @Override
    public List<MapWaypoint> getCurrentTourMapJsonWaypoints() {
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return null;
        }
        return this.mTourManager.getCurrentJsonWaypoints(this.mAppConfiguration);
    }

    @Override
    public String getPlayingWaypointTitle() {
        // A title is returned only while a track is playing or paused in a selected tour. The path
        // is taken from the player, not from the playlist manager.
        if (this.mTourManager.getSelectedTourIndex() == -1 || (!this.mAudioPlayer.isPlaying() && !this.mAudioPlayer.isPaused())) {
            return null;
        }
        return this.mTourManager.getWaypointTitleWithAudio(this.mAudioPlayer.getCurrentTrackPath());
    }

    @Override
    public String getNextToPlayWaypointTitle() {
        if (this.mTourManager.getSelectedTourIndex() == -1) {
            return null;
        }
        // When nothing has been triggered yet, the first track is named as the next one. Otherwise
        // the next waypoint with audio after the last triggered track is named, or null when that
        // track has no path.
        if (this.mLastTrackTriggeredByGps == -1) {
            return mTourManager.getTrackTitles()[0];
        }
        List<String> trackPaths = this.mTourManager.getTrackPaths(this.mLastTrackTriggeredByGps, true);
        if (trackPaths.size() == 0) {
            return null;
        }
        String trackPath = trackPaths.get(0);
        return this.mTourManager.getNextWaypointTitleAfterWithAudio(trackPath);
    }

    @Override
    public boolean isShowJsonWaypoints() {
        return this.mAppConfiguration.showJsonWaypoints;
    }

    @Override
    public boolean isShowGpxWaypoints() {
        return this.mAppConfiguration.showGpxWaypoints;
    }

    @Override
    public boolean isGpsTriggerStateOn() {
        // Preferences are read on every call, so each location fix rereads the stored GPS setting
        // rather than relying on a cached value.
        UserPreferences prefs = new UserPreferences(this);
        return prefs.getGps();
    }

    @Override
    public void setGpsTriggerState(boolean isOn) {
        UserPreferences prefs = new UserPreferences(this);
        // Persists the choice before applying it, so a later restart through onStartCommand sees
        // the same state.
        prefs.setGps(isOn);
        setLocationUpdates(isOn);
    }

    private void setLocationUpdates(boolean isOn) {
        this.mLocationHelper.setGpsTriggerOn(isOn);
        if (isOn) {
            // Turning on shows the foreground notification and then connects. Turning off only
            // pauses the helper instead of disconnecting it, and stopForeground(true) also removes
            // the notification.
            this.startForeground(NOTIFY_SERVICE_ID, getNotification());
            mLocationHelper.connect();
        } else {
            mLocationHelper.pause();
            this.stopForeground(true);
        }
    }

    @Override
    public void resetTour() {
        Tour tour = this.mTourManager.getSelectedTour();
        if (tour == null) {
            return;
        }

        // Clears the queue and the last-played memory, then replaces the played list with a new
        // empty list saved immediately for this tour. Only TOUR_OR_TRACKS_CHANGED_INTENT is sent
        // afterwards, not UPDATE_INTENT.
        this.mPlaylistManager.clearQueue();
        this.mPlaylistManager.forgetLastTrackPlayed();

        this.mLastTrackTriggeredByGps = -1;
        this.mGpsPlayedTracks = new ArrayList<>();

        UserPreferences prefs = new UserPreferences(this);
        prefs.setGpsPlayedTracks(this.mGpsPlayedTracks, tour);

        AnalyticsManager.getInstance().getAnalytics().resetTour();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));
    }

    @Override
    public int getDesiredLocationAccuracy() {
        return this.mAppConfiguration.locationAccuracy;
    }

    @Override
    public boolean isShouldShowMapButton(){
        return this.mAppConfiguration.showMap;
    }

    @Override
    public boolean isShouldShowUserLocationOnMap(){
        return this.mAppConfiguration.showUserLatLong;
    }

    @Override
    public boolean isShouldShowInfoTab(){
        return this.mAppConfiguration.showInfoTab;
    }

    @Override
    public boolean isHardwareGPSAvailable() {
        return this.mLocationHelper.isHardwareGPSAvailable();
    }

    @Override
    public boolean isDeniedPermissionToEnableGPS() {
        return this.mLocationHelper.isDeniedAccessToEnableGPS();
    }

    @Override
    public int getBackgroundColor() {
        String backgroundColor = this.mAppConfiguration.backgroundColor;
        // Accepts the colour with or without a leading '#': "FF0000" becomes "#FF0000". A string
        // Color.parseColor cannot parse throws IllegalArgumentException.
        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#" + backgroundColor;
        }

        return Color.parseColor(backgroundColor);
    }

    @Override
    public void setAskedUserForLocationAccess() {
        this.mAskedUserForLocationAccess = true;
    }

    public boolean isAskedUserForLocationAccess() {
        return this.mAskedUserForLocationAccess;
    }

    @Override
    public boolean isDiagnosticsEnabled() {
        return this.mAppConfiguration.debug;
    }

    @Override
    @Nullable
    public File[] getDiagnosticsFiles() {
        return this.mDiagnosticsConfigurator.getLogFiles();
    }

    /**
     * Read-and-clear: the first call after the updater detects changes returns true, and later
     * calls return false until the updater sets the flag again.
     */
    @Override
    public boolean isUpdatesDetected() {
        if (this.mUpdater == null)
            return false;

        boolean updatesDetected = this.mUpdater.getUpdatesDetected();
        this.mUpdater.setUpdatesDetected(false);

        return updatesDetected;
    }

    @Override
    public void saveState() {
        // TourManager state is saved first, then the played tracks of the selected tour, so it
        // must run before the selected tour changes, as selectTour does.
        this.mTourManager.saveState(this);
        this.savePlayedTracks();
    }

    @Override
    public void restoreState() {
        this.mTourManager.restoreState(this);
        this.restoreTourState();
        this.broadcastUpdate();
    }

    /**
     * Reloads the selected tour's played paths and hands the list to the playlist manager. The
     * marker is then recomputed as their highest index: paths at indices 0, 3 and 1 give 3, and an
     * empty list leaves -1.
     */
    private void restoreTourState() {
        UserPreferences prefs = new UserPreferences(this);
        this.mGpsPlayedTracks = prefs.getGpsPlayedTracks(mTourManager.getSelectedTour());
        this.mPlaylistManager.setPlayedTracks(this.mGpsPlayedTracks);

        this.mLastTrackTriggeredByGps = -1;
        for (String trackPath : this.mGpsPlayedTracks) {
            int trackIndex = this.mTourManager.trackIndexWithPath(trackPath);
            if (trackIndex > this.mLastTrackTriggeredByGps) {
                this.mLastTrackTriggeredByGps = trackIndex;
            }
        }
    }

    private void broadcastUpdate() {
        Intent intent = new Intent(UPDATE_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean locationUpdated(Location location) {
        // Returns false only when GPS triggering is off or the fix is too inaccurate. Every other
        // outcome, including no match or an ignored match, returns true.
        if (!this.isGpsTriggerStateOn()) {
            LOG.info("GPS trigger state off");
            return false;
        }

        // getAccuracy is a radius, so a value larger than the configured limit means a worse fix
        // and is rejected.
        if (location.getAccuracy() > this.mAppConfiguration.locationAccuracy) {
            LOG.info("Location update accuracy insufficient: " + location.getAccuracy());
            return false;
        }

        // A waypoint counts as matched when it is within triggerDistance of the fix; -1 means no
        // match.
        int matchingTrackIndex = this.mTourManager.trackIndexNearTo(location, this.mAppConfiguration.triggerDistance);
        if (matchingTrackIndex != -1) {
            LOG.info("Waypoint " + matchingTrackIndex + " matched");

            int currentTrack = this.mTourManager.trackIndexWithPath(this.mPlaylistManager.getCurrentTrackFilename());
            if (matchingTrackIndex == currentTrack) {
                LOG.info("Waypoint already playing");
                return true;
            }

            String matchingTrackPath = this.mTourManager.getTrackPaths(matchingTrackIndex, true).get(0);
            String trackTitle = Localiser.INSTANCE.translate(mTourManager.getTrackTitles()[matchingTrackIndex]);
            // Each waypoint triggers only once per tour: a path already recorded as played, or
            // already waiting in the queue, is ignored.
            if (this.mGpsPlayedTracks.contains(matchingTrackPath) || this.mPlaylistManager.isTrackInQueue(matchingTrackPath)) {
                LOG.info("Waypoint already triggered via GPS");
                return true;
            }

            // With fixedOrder, only the next index is accepted. For example, with a last value of
            // 2 only track 3 may play, and at -1 only track 0 may.
            if (this.mAppConfiguration.fixedOrder && matchingTrackIndex != this.mLastTrackTriggeredByGps + 1) {
                LOG.info("GPS: " + matchingTrackIndex + " not last one triggered so can't play it");
                return true;
            }

            // The queue is replaced with this one track when tracks need not finish or nothing is
            // playing. Otherwise the track is appended when queueTracks allows it, or dropped when
            // it does not.
            if (!this.mAppConfiguration.tracksShouldComplete || this.getPlaybackState() == PlaybackState.NO_SELECTED_TRACK) {
                LOG.info("GPS: " + matchingTrackIndex + " replacing queue");

                List<PlaylistRequest> requestList = new ArrayList<>();
                requestList.add(requestForTrackPath(matchingTrackPath, true));
                mPlaylistManager.replaceQueueWith(requestList, false);
                AnalyticsManager.getInstance().getAnalytics().trackPlayedByGps(trackTitle);
            } else {
                if (!this.mAppConfiguration.queueTracks) {
                    LOG.info("GPS: " + matchingTrackIndex + " tracks should complete but queuing turned off");
                    return true;
                }

                this.mPlaylistManager.addAtEndOfQueue(requestForTrackPath(matchingTrackPath, true), false);
                AnalyticsManager.getInstance().getAnalytics().trackPlayedByGps(trackTitle);
                LOG.info("GPS: " + matchingTrackIndex + " adding at end of queue");
            }

            // Raised only upward, so a track queued out of order never lowers the fixedOrder
            // marker.
            if (matchingTrackIndex > this.mLastTrackTriggeredByGps) {
                this.mLastTrackTriggeredByGps = matchingTrackIndex;
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TOUR_OR_TRACKS_CHANGED_INTENT));
        } else {
            LOG.info("No waypoint matched current location");
        }

        return true;
    }

    @Override
    public void onLocationHelperConnected() {
    }

    private boolean isCurrentTourCompleted() {
        // No selected tour counts as completed. Otherwise the number of titles for the played
        // paths is compared with the waypoint count.
        if (this.getSelectedTourIndex() == -1) {
            return true;
        }

        Tour tour = this.getTour(this.getSelectedTourIndex());
        return this.getGpsPlayedTrackTitles().size() == tour.getWaypoints().length;
    }

    @Override
    public boolean updateContent() {
        // The detected flag is cleared even when no download can start. The result is false
        // without an updater or a current translation language, and true once a download is
        // started.
        if (this.mUpdater != null) {
            this.mUpdater.setUpdatesDetected(false);
        }

        TranslationLanguage currentTranslationLanguage = Localiser.INSTANCE.getCurrentTranslationLanguage();
        if (this.mUpdater == null || currentTranslationLanguage == null) {
            return false;
        }

        this.mUpdater.download(currentTranslationLanguage);
        return true;
    }

    @Override
    public void setupTours() {
        this.mTourManager.updateTours(this);
    }

    @Override
    public boolean isMapRotationAvailable() {
        return this.mAppConfiguration.autoMapRotationAvailable;
    }

    @Override
    public boolean isMapRotationOn() {
        UserPreferences prefs = new UserPreferences(this);
        // The stored preference, defaulting to the configured value, applies only when rotation is
        // available; otherwise the result is always false.
        return prefs.getIsMapRotationEnabled(this.mAppConfiguration.autoMapRotationDefaultEnabled) && this.isMapRotationAvailable();
    }

    @Override
    public void setMapRotationOn(boolean enabled) {
        UserPreferences prefs = new UserPreferences(this);
        prefs.setMapRotationEnabled(enabled);
    }

    @Override
    public AppConfiguration getAppConfiguration() {
        return this.mAppConfiguration;
    }
}
