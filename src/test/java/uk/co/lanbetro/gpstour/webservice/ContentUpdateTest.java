/*
 * Robolectric tests that run the app's content update end to end against a ToursApiServer started
 * from the test data folder. The first test accepts the start-up prompt, then checks everything
 * the download wrote: tour order, waypoint titles, track points, an audio file, the strings table
 * and a page bundle. The second test runs the update once with a refused key and once with the
 * server stopped. It checks that both attempts end in the failure message and write nothing.
 * Replies arrive off the main thread, so waitFor polls a condition while idling the main looper,
 * and shownMessage reads the latest visible dialog's text.
 */
package uk.co.lanbetro.gpstour.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import toursapi.ToursApiServer;
import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.BundleManager;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;

/**
 * The content update jobs against the tours API stand-in (stubs/toursapi) on config.json's address.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Also used by UpdaterTest. The audio check below compares against this folder's media files,
     * so the server must serve from this same folder.
     */
    static final File DATA = new File(ToursApiServer.DEFAULT_DATA);
    /**
     * Compared for exact equality with the dialog's message view, so any wording change in the
     * app's strings breaks these waits.
     */
    private static final String ASK = "New tour content is available. Download it now?";
    private static final String FAILED = "The content could not be updated. Please try again later.";

    private ToursApiServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void asksOnStartThenUpdatesTheToursStringsAndPagesFromTheServer() throws Exception {
        mServer = ToursApiServer.start(DATA, ToursApiServer.DEFAULT_PORT, ToursApiServer.DEFAULT_KEY);
        Application app = RuntimeEnvironment.getApplication();
        ToursService service = Host.startService();
        MainActivity activity = Host.startMainActivity().get();

        // nothing downloaded yet: the server's content is newer, so the app asks
        waitFor(() -> ASK.equals(shownMessage()));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the progress dialog opened by the click is already the
        // latest dialog.
        Host.idle(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A different latest dialog shows that the click opened a new one.
        assertNotSame(ask, progress);
        // the progress closes with no failure message
        waitFor(() -> !progress.isShowing());
        // The latest dialog is still the progress one, so no failure dialog was opened after it.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // the tours tab lists the active downloaded trail (order 0) before the bundled tours
        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);
        RecyclerView tours = Host.laidOut(activity.findViewById(R.id.toursRecyclerView));
        List<String> titles = new ArrayList<>();
        // Counts only the rows the RecyclerView has laid out as children, which the expected list
        // of three assumes all fit.
        for (int i = 0; i < tours.getChildCount(); i++) {
            titles.add(((TextView) tours.getChildAt(i).findViewById(R.id.itemText)).getText().toString());
        }
        assertEquals(Arrays.asList("Minster Quarter", "City Walls Walk", "River Path"), titles);

        // its waypoints are numbered places with a location, its track comes from its KML file
        service.selectTour(0);
        // Titles carry a "1. " style prefix here; UpdaterTest shows the stored waypoint names have
        // none when autoWaypointNumbers is off.
        assertArrayEquals(new String[]{"1. York Minster", "2. Treasurer's House"}, service.getTrackTitles());
        assertEquals(3, service.getTour(0).getSummary().size());
        List<LatLng> track = service.getCurrentTourMapTrack();
        assertEquals(4, track.size());
        // The 1e-9 delta lets the parsed coordinates match despite double rounding.
        assertEquals(53.9623, track.get(0).latitude, 1e-9);
        assertEquals(-1.0795, track.get(3).longitude, 1e-9);
        File audio = new File(new ResourceManager(app).resourcesPath(app), "minster_west.mp3");
        // Equal byte lengths show the whole media file was downloaded, not just created.
        assertEquals(new File(DATA, "media/minster_west.mp3").length(), audio.length());

        // the strings table and the page bundle
        assertEquals("About York", Localiser.INSTANCE.stringForIdentifier("App.Info"));
        String page = ContentFragment.Companion.createBundle(app, "page-about").getString(ContentFragment.ARG_HTML);
        assertTrue(page.contains("Walks round the old city"));
    }

    @Test
    public void updateFailsWithTheKeyRefusedOrTheServerDownAndKeepsTheContent() throws Exception {
        // The server expects a different key from the one the app sends, so the first update
        // attempt is refused.
        mServer = ToursApiServer.start(DATA, ToursApiServer.DEFAULT_PORT, "another-key");
        Application app = RuntimeEnvironment.getApplication();
        ToursService service = Host.startService();
        MainActivity activity = Host.startMainActivity().get();

        updateFails(activity);
        mServer.stop();
        mServer = null;
        updateFails(activity);

        // Only the bundled tours remain, and the checks after this show no bundles folder and no
        // strings file were created.
        assertArrayEquals(new String[]{"City Walls Walk", "River Path"}, service.getTourTitles());
        assertFalse(new BundleManager().bundlesPath(app).exists());
        assertFalse(new File(app.getFilesDir(), "app_en.strings").exists());
    }

    private static void updateFails(MainActivity activity) throws InterruptedException {
        activity.doUpdate();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Asserted without waiting, so doUpdate must show the progress dialog before it returns.
        assertTrue(progress.isShowing());
        waitFor(() -> FAILED.equals(shownMessage()));
        assertFalse(progress.isShowing());
        // Closes the failure dialog so the next call does not find the previous message still
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog exists, when it is hidden, or when it has no
        // android.R.id.message view, as with the progress dialog.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    // Fuel and Fetch answer on their own threads; their broadcasts arrive on the main looper
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms sleep plus 20 ms of looper time, so roughly 10 s of wall time
        // before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Host.idle(20);
        }
        // Checks once more after the loop, so a condition still false after the last round fails
        // the test.
        assertTrue(done.getAsBoolean());
    }
}
