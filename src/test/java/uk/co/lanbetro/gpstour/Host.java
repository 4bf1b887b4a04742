package uk.co.lanbetro.gpstour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import uk.co.lanbetro.gpstour.location.Demo;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.MainActivity;

/**
 * Does the host's part that Android does for the app: permissions, media, the service and its binding.
 */
public class Host {
    /**
     * Length every fake track reports, so idling past it ends a track.
     */
    public static final int TRACK_MS = 3000;

    public static ToursService startService() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no receivers left registered by an earlier test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Granted up front so no permission request interrupts the run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Android keeps the battery state as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Every data source reports TRACK_MS duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ToursService service = Robolectric.buildService(ToursService.class).create().get();
        // Activities binding to ToursService get this same instance, so tests and screens share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ToursService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> startMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the bind and posted setup work run.
        idle(500);
        return controller;
    }

    /** A location reading at the waypoint, as the fused location provider would give it. */
    public static Location at(AudioWaypoint waypoint, float accuracy) {
        Location location = waypoint.getLocation();
        location.setAccuracy(accuracy);
        return location;
    }

    /** Moves to the waypoint the way the demo walk does, through its broadcast to the location helpers. */
    public static void walkTo(AudioWaypoint waypoint) {
        Intent intent = new Intent(Demo.INTENT_FILTER)
                .putExtra(Demo.EXTRA_LATITUDE, waypoint.getLatitude())
                .putExtra(Demo.EXTRA_LONGITUDE, waypoint.getLongitude());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Gives the receivers and any triggered playback time to run.
        idle(600);
    }

    /** Lays a list out as the screen would, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        // Measures unbounded, then lays out at a fixed 480 by 800 so rows are created.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static void idle(long ms) {
        // Advances the paused main looper's clock, running tasks due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
