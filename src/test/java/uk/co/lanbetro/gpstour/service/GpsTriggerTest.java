/*
 * Drives ToursService's GPS-triggered playback on tour 0. Locations arrive either through
 * Host.walkTo's demo broadcast or through arriveAt's direct call with accuracy 5. finishTrack
 * idles past Host's 3000 ms track length so the playing track ends. The tests cover queueing,
 * saving played tracks across tour changes, re-arming after completion, the foreground switch,
 * accuracy filtering, fixed order and not replaying.
 */
package uk.co.lanbetro.gpstour.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.UserPreferences;

@RunWith(RobolectricTestRunner.class)
public class GpsTriggerTest {
    private ToursService mService;
    private AppConfiguration mConfig;

    @Before
    public void startOnTheCityWallsWalk() {
        mService = Host.startService();
        mConfig = mService.getAppConfiguration();
        mService.selectTour(0);
    }

    private void arriveAt(int waypoint) {
        // An accuracy of 5 is meant to pass the limit, unlike the limit plus one in
        // anInaccurateLocationIsIgnored.
        mService.locationUpdated(Host.at(mService.getTrack(waypoint), 5));
        Host.idle(100);
    }

    private void finishTrack() {
        // 3000 ms of track plus 100 ms, so the track has ended.
        Host.idle(Host.TRACK_MS + 100);
    }

    @Test
    public void waypointsReachedPlayTheirTracksInTurnUntilTheTourIsComplete() {
        Host.walkTo(mService.getTrack(0));
        assertEquals(0, mService.getCurrentTrackIndex());

        // Arriving at the next waypoint while a track plays queues it behind
        Host.walkTo(mService.getTrack(1));
        assertEquals(0, mService.getCurrentTrackIndex());
        finishTrack();
        assertEquals(1, mService.getCurrentTrackIndex());
        assertEquals(Arrays.asList("Micklegate Bar", "Corner Tower"), mService.getGpsPlayedTrackTitles());

        mService.selectTour(1);
        List<String> saved = new UserPreferences(mService).getGpsPlayedTracks(mService.getTour(0));
        // Both titles played on tour 0 were saved when tour 1 was selected.
        assertEquals(2, saved.size());
        mService.selectTour(0);
        assertEquals(2, mService.getGpsPlayedTrackTitles().size());

        Host.walkTo(mService.getTrack(2));
        finishTrack();
        assertEquals(3, mService.getGpsPlayedTrackTitles().size());

        // The tour is complete, so GPS is disconnected: even a reset tour is not retriggered
        mService.resetTour();
        Host.walkTo(mService.getTrack(0));
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
        // until GPS is switched off and on again
        mService.setGpsTriggerState(false);
        mService.setGpsTriggerState(true);
        Host.walkTo(mService.getTrack(0));
        assertEquals(0, mService.getCurrentTrackIndex());
    }

    @Test
    public void theGpsSwitchEndsTheForegroundWhenOffAndWhenOnAgainListensForItsWholeHour() {
        // Switching on puts the service in the foreground with a notification.
        mService.setGpsTriggerState(true);
        assertNotNull(shadowOf(mService).getLastForegroundNotification());
        Host.idle(30 * 60 * 1000);
        mService.setGpsTriggerState(false);
        assertTrue(shadowOf(mService).isForegroundStopped());

        // switched on again half an hour into the first request's hour, it still listens when that hour is over
        mService.setGpsTriggerState(true);
        assertFalse(shadowOf(mService).isForegroundStopped());
        Host.idle(31 * 60 * 1000);
        Host.walkTo(mService.getTrack(0));
        assertEquals(0, mService.getCurrentTrackIndex());
    }

    @Test
    public void anInaccurateLocationIsIgnored() {
        // The reading is rejected with false, and nothing starts.
        assertFalse(mService.locationUpdated(Host.at(mService.getTrack(0), mConfig.locationAccuracy + 1)));
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }

    @Test
    public void fixedOrderRefusesAWaypointOutOfTurn() {
        // Set on the configuration the service returned, before any arrival.
        mConfig.fixedOrder = true;
        arriveAt(1);
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
        arriveAt(0);
        assertEquals(0, mService.getCurrentTrackIndex());
    }

    @Test
    public void withoutQueueingAWaypointReachedDuringATrackIsDropped() {
        // With queueing off, arriving at waypoint 1 during track 0 is dropped. After track 0 ends,
        // nothing plays and only the first title is recorded.
        mConfig.queueTracks = false;
        arriveAt(0);
        arriveAt(1);
        finishTrack();
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
        assertEquals(Arrays.asList("Micklegate Bar"), mService.getGpsPlayedTrackTitles());
    }

    @Test
    public void anAlreadyPlayedWaypointDoesNotReplay() {
        arriveAt(0);
        finishTrack();
        // The reading is accepted with true, but a track already played is not started again.
        assertTrue(mService.locationUpdated(Host.at(mService.getTrack(0), 5)));
        Host.idle(100);
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }
}
