package uk.co.lanbetro.gpstour.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toursapi.ToursApiServer;
import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.BundleManager;
import uk.co.lanbetro.gpstour.model.Tour;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Test
    public void writesActiveTrailsWithoutWaypointNumbersWhenOffThenFindsNothingNewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(Updater.updatesMessage));
            }
        }, new IntentFilter(Updater.updatesBroadcastAction));
        AppConfiguration config = AppConfiguration.readFromAssets(app);
        config.autoWaypointNumbers = false;
        ToursApiServer server = ToursApiServer.start(ContentUpdateTest.DATA, 0, ToursApiServer.DEFAULT_KEY);
        try {
            new Updater(app, ToursApiServer.DEFAULT_KEY, server.baseUrl(), config).download(new TranslationLanguage("en"));
            ContentUpdateTest.waitFor(() -> messages.contains(Updater.updatesMessageSuccess));

            BundleManager bundles = new BundleManager();
            List<String> names = new ArrayList<>();
            for (AudioWaypoint waypoint : Tour.readFromFileSystem(app, bundles.folderPath(app, "tour-minster")).getWaypoints()) {
                names.add(waypoint.getName());
            }
            assertEquals(List.of("York Minster", "Treasurer's House"), names);
            // the inactive trail is not written
            assertArrayEquals(new String[]{"page-about", "tour-minster"}, bundles.bundlesPath(app).list());

            // the server's content is not newer than the downloaded content: no news
            new Updater(app, ToursApiServer.DEFAULT_KEY, server.baseUrl(), config).checkIfUpdatesAvailable();
            Thread.sleep(1000);
            Host.idle(100);
            assertEquals(List.of(Updater.updatesMessageSuccess), messages);
        } finally {
            server.stop();
        }
    }
}
