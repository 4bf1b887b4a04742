/*
 * Robolectric tests of Updater against a ToursApiServer started on port 0 and reached through
 * server.baseUrl(). Before each test, a receiver registered through LocalBroadcastManager copies
 * every updatesMessage that Updater broadcasts into mMessages. The first test downloads with
 * waypoint numbering off and an old bundle already on disk, then checks the written waypoints and
 * bundle folders. It then runs checkIfUpdatesAvailable and expects no further message. The second
 * test serves a copy of the data lacking one audio file and expects a single failure message and
 * no stored update date.
 */
package uk.co.lanbetro.gpstour.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import toursapi.ToursApiServer;
import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.BundleManager;
import uk.co.lanbetro.gpstour.model.Tour;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the wait lambdas read this list while the receiver adds to it.
     */
    private final List<String> mMessages = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mMessages.add(intent.getStringExtra(Updater.updatesMessage));
            }
        }, new IntentFilter(Updater.updatesBroadcastAction));
    }

    @Test
    public void writesActiveTrailsWithoutWaypointNumbersWhenOffThenFindsNothingNewer() throws Exception {
        AppConfiguration config = AppConfiguration.readFromAssets(mApp);
        // With numbering off, the stored waypoint names lack the "1. " prefixes that
        // ContentUpdateTest sees in track titles.
        config.autoWaypointNumbers = false;
        // the castle trail was active in an earlier update
        new BundleManager().write(mApp, "tour-castle", "tour.json", "{}");
        ToursApiServer server = ToursApiServer.start(ContentUpdateTest.DATA, 0, ToursApiServer.DEFAULT_KEY);
        try {
            new Updater(mApp, ToursApiServer.DEFAULT_KEY, server.baseUrl(), config).download(new TranslationLanguage("en"));
            ContentUpdateTest.waitFor(() -> mMessages.contains(Updater.updatesMessageSuccess));

            BundleManager bundles = new BundleManager();
            List<String> names = new ArrayList<>();
            for (AudioWaypoint waypoint : Tour.readFromFileSystem(mApp, bundles.folderPath(mApp, "tour-minster")).getWaypoints()) {
                names.add(waypoint.getName());
            }
            assertEquals(List.of("York Minster", "Treasurer's House"), names);
            // the inactive trail is not written, and its earlier bundle is removed
            assertArrayEquals(new String[]{"page-about", "tour-minster"}, bundles.bundlesPath(mApp).list());
            // A null second argument still yields both the page and the active tour.
            assertEquals(Set.of("page-about", "tour-minster"), new HashSet<>(bundles.activeBundleIds(mApp, null)));

            // the server's content is not newer than the downloaded content: no news
            new Updater(mApp, ToursApiServer.DEFAULT_KEY, server.baseUrl(), config).checkIfUpdatesAvailable();
            // No message is expected here, so there is no condition to wait on. A fixed wait gives
            // any broadcast time to arrive before the list is checked.
            Thread.sleep(1000);
            Host.idle(100);
            // Still only the success message from the download, so the check broadcast nothing.
            assertEquals(List.of(Updater.updatesMessageSuccess), mMessages);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMediaFileThatFailsToDownloadFailsTheUpdateAndStoresNoUpdateDate() throws Exception {
        File data = mFolder.newFolder("data");
        // Files.walk lists each directory before its contents, so Files.copy creates each empty
        // folder before its files are copied in. The walk root relativizes to an empty path and
        // maps onto data itself.
        try (Stream<Path> files = Files.walk(ContentUpdateTest.DATA.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.endsWith("minster_west.mp3")) {
                    Files.copy(file, data.toPath().resolve(ContentUpdateTest.DATA.toPath().relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        ToursApiServer server = ToursApiServer.start(data, 0, ToursApiServer.DEFAULT_KEY);
        try {
            Updater updater = new Updater(mApp, ToursApiServer.DEFAULT_KEY, server.baseUrl(), AppConfiguration.readFromAssets(mApp));
            updater.download(new TranslationLanguage("en"));
            // Waits for any message, then requires it to be exactly one failure, so a success
            // would not pass.
            ContentUpdateTest.waitFor(() -> !mMessages.isEmpty());
            assertEquals(List.of(Updater.updatesMessageFailed), mMessages);
            // The $gpstour suffix is how Java sees a Kotlin internal member of the gpstour module;
            // null shows the failed run stored no date.
            assertNull(updater.getLastUpdated$gpstour());
        } finally {
            server.stop();
        }
    }
}
