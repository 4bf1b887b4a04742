/*
 * Tests the playlist tab. The @Before method starts the tour service and main activity, and
 * showTour selects a tour and opens the tab. Each test taps rows, playback controls, the reset
 * button or the GPS switch, then checks the service's playback state, the views and the stored
 * UserPreferences. The two fields hold one run's service and activity and are shared by the
 * helpers.
 */
package uk.co.lanbetro.gpstour.ui.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
    private ToursService mService;
    private MainActivity mActivity;

    @Before
    public void showPlaylist() {
        mService = Host.startService();
        mActivity = Host.startMainActivity().get();
    }

    /**
     * Selects the tour before opening the tab so the list is built for it, then idles 600 ms and
     * lays the list out so its rows exist as children.
     */
    private RecyclerView showTour(int tour) {
        mService.selectTour(tour);
        mActivity.setBottomBarNavigationItem(R.id.bottombar_playlist);
        Host.idle(600);
        return Host.laidOut(mActivity.findViewById(R.id.playlistRecyclerView));
    }

    /**
     * Searches the whole activity, not only the playlist view.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the title of the last dialog through the appcompat alert title view.
     */
    private static String dialogTitle() {
        return ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnIt() {
        RecyclerView list = showTour(0);
        // Tapping row 0 plays track 0, marks the row selected and shows the pause button. A
        // remaining time of -00:02 at 00:00 fits a track of about two seconds.
        list.getChildAt(0).performClick();
        Host.idle(600);

        assertEquals(ToursService.PlaybackState.PLAYING, mService.getPlaybackState());
        assertEquals(0, mService.getCurrentTrackIndex());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.selectedIndicator).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.playbackPauseButton).getVisibility());
        assertEquals("00:00", ((TextView) mActivity.findViewById(R.id.progressElapsed)).getText().toString());
        assertEquals("-00:02", ((TextView) mActivity.findViewById(R.id.progressRemaining)).getText().toString());

        click(R.id.playbackPauseButton);
        assertEquals(ToursService.PlaybackState.PAUSED, mService.getPlaybackState());
        // Dragging the seek bar to half way
        SeekBar seekBar = mActivity.findViewById(R.id.playbackProgressBar);
        // Calls the listener directly with fromUser true; after a 10 ms idle the service reports
        // progress 50.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        Host.idle(10);
        assertEquals(50, mService.getPlaybackProgress());
        click(R.id.playbackPlayButton);
        assertEquals(ToursService.PlaybackState.PLAYING, mService.getPlaybackState());
        // Rewind goes 15 s back, to the start of this short track
        click(R.id.playbackRewindButton);
        Host.idle(10);
        assertTrue(mService.getPlaybackProgress() < 50);
        // Forward goes 15 s on, past the end of this short track
        click(R.id.playbackForwardButton);
        Host.idle(10);
        // Skipping past the end finishes the track, so no track stays selected.
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }

    @Test
    public void aTrackWithNoAudioHereSaysItIsNotDownloaded() {
        RecyclerView list = showTour(1);
        // Row 2 of tour 1 has no local audio, so a dialog titled Audio not downloaded appears and
        // nothing plays.
        list.getChildAt(2).performClick();
        Host.idle(100);

        assertEquals("Audio not downloaded", dialogTitle());
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());
    }

    @Test
    public void theUtilityButtonOpensTheTranscriptOrTheGallery() {
        RecyclerView list = showTour(1);
        // Row 0's button opens ContentActivity with transcript HTML in ARG_HTML that has the text
        // but no audio element. Row 1's button opens the gallery with river_tower.png first.
        list.getChildAt(0).findViewById(R.id.btn_utility).performClick();
        Intent transcript = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), transcript.getComponent().getClassName());
        String html = transcript.getStringExtra(ContentFragment.ARG_HTML);
        assertTrue(html.contains("The oldest crossing point on the river."));
        assertFalse(html.contains("<audio"));

        list.getChildAt(1).findViewById(R.id.btn_utility).performClick();
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("river_tower.png", gallery.getStringArrayListExtra(GalleryFragment.ARG_GALLERY).get(0));
    }

    @Test
    public void resettingTheTourForgetsItsPlayedTracks() {
        RecyclerView list = showTour(0);
        // Host.at builds a location on track 0, and the service plays that track. Idling TRACK_MS
        // + 600 lets it finish, and the layout refreshes the rows so the played mark shows.
        mService.locationUpdated(Host.at(mService.getTrack(0), 5));
        Host.idle(Host.TRACK_MS + 600);
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.played).getVisibility());

        // Reset asks for confirmation. The positive button clears both the played marks in the
        // list and the GPS played tracks stored for tour 0.
        click(R.id.resetTourButton);
        Host.idle(100);
        assertEquals("Reset tour", dialogTitle());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);

        list.layout(0, 0, 480, 800);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.played).getVisibility());
        assertTrue(new UserPreferences(mService).getGpsPlayedTracks(mService.getTour(0)).isEmpty());
    }

    @Test
    public void theGpsSwitchTurnsLocationTriggeringOffAndOn() {
        showTour(0);
        SwitchCompat gps = mActivity.findViewById(R.id.gpsSwitch);
        assertTrue(gps.isChecked());

        // Unchecking stores false, so walking onto track 0 plays nothing. Rechecking stores true,
        // a foreground notification exists whose first action opens MainActivity asking for the
        // playlist, and the same walk then plays.
        gps.setChecked(false);
        assertFalse(new UserPreferences(mService).getGps());
        Host.walkTo(mService.getTrack(0));
        assertEquals(ToursService.PlaybackState.NO_SELECTED_TRACK, mService.getPlaybackState());

        gps.setChecked(true);
        assertTrue(new UserPreferences(mService).getGps());
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertNotNull(notification);
        Intent tap = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(ToursService.EXTRA_SHOW_PLAYLIST, false));
        Host.walkTo(mService.getTrack(0));
        assertEquals(ToursService.PlaybackState.PLAYING, mService.getPlaybackState());
    }
}
