/*
 * Exercises MapFragment under Robolectric with native graphics, so marker bitmaps have real pixels
 * to compare. Each test starts the tour service, may change its app configuration, selects a tour,
 * and then opens the map tab or the tablet MapActivity. The GoogleMap is captured through
 * getMapAsync. Tests then feed locations, sensor events and clicks, and read polylines, markers,
 * camera position, toasts, dialogs and the fragment's views. showMapTab and showMap fill the
 * shared fields mController, mFragment and mMap, which the helpers and map checks need before use.
 */
package uk.co.lanbetro.gpstour.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.ui.ImageUtils;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {
    // City Walls Walk (tour 0): the first two points of its track, which the demo walks
    private static final LatLng WALK_START = new LatLng(53.9554, -1.0885);
    private static final LatLng WALK_NEXT = new LatLng(53.9558, -1.089);

    /**
     * Kept so tests can pause and resume the activity and read the activities it starts.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Set by showMap; view() and text() look ids up in its view.
     */
    private MapFragment mFragment;
    /**
     * The map handed to the getMapAsync callback in showMap.
     */
    private GoogleMap mMap;

    @Test
    public void drawsTheTourTrackNumberedPinsAndGpxWaypointsWithTheCameraFittedToThem() {
        Host.startService().selectTour(0);
        showMapTab();

        // Tour 0's track is drawn as one polyline of 9 points in colour 0xffcc3333.
        assertEquals(9, mMap.getPolylines().get(0).getPoints().size());
        assertEquals(0xffcc3333, mMap.getPolylines().get(0).getColor());
        List<Marker> pins = mMap.getMarkers();
        // Tour 0 shows three numbered pins plus two GPX waypoints. The user marker is not added
        // yet, and the last GPX marker uses the plain pin2 asset.
        assertEquals(5, pins.size());
        assertEquals("Micklegate Bar", pins.get(0).getTitle());
        // pin1 (32 px at mdpi) with its number drawn in the config's colour (white) inside its rect (4,4,28,28)
        Bitmap pin = pins.get(0).getIcon().getBitmap();
        Bitmap plain = ImageUtils.getBitmapFromAsset(mFragment.getContext(), "images/mdpi/pin1.png");
        assertEquals(32, pin.getWidth());
        // Counts every pixel that differs from the plain pin1 asset. Each must lie inside the
        // rect, with 28 excluded, and be redder than the plain pixel; drawn > 0 shows a number was
        // drawn at all.
        int drawn = 0;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                int pixel = pin.getPixel(x, y);
                int plainPixel = plain.getPixel(x, y);
                if (pixel != plainPixel) {
                    drawn++;
                    assertTrue(x >= 4 && x < 28 && y >= 4 && y < 28);
                    assertTrue(Color.red(pixel) > Color.red(plainPixel));
                }
            }
        }
        assertTrue(drawn > 0);
        assertEquals("images/mdpi/pin2.png", pins.get(4).getIcon().getAssetName());
        // The camera target fitted to tour 0's track and pins; the exit button stays hidden in the
        // phone layout.
        assertEquals(53.9577, mMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-1.08925, mMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(View.GONE, view(R.id.exitMap).getVisibility());
    }

    @Test
    public void withoutNumbersOrGpxWaypointsTheTourPinsArePlainImages() {
        ToursService service = Host.startService();
        // With numbers and GPX waypoints both off before the tour is selected, only the three tour
        // pins remain, each the plain pin1 asset.
        service.getAppConfiguration().showJsonWaypointNumbers = false;
        service.getAppConfiguration().showGpxWaypoints = false;
        service.selectTour(0);
        showMapTab();

        assertEquals(3, mMap.getMarkers().size());
        assertEquals("images/mdpi/pin1.png", mMap.getMarkers().get(2).getIcon().getAssetName());
    }

    @Test
    public void theDemoWalkMovesTheUserMarkerWithItsLatLongAndThePlayingWaypointTitle() {
        Host.startService().selectTour(0);
        showMapTab();
        // Before any walk step, the place label reads No track playing.
        assertEquals("No track playing", text(R.id.currentPlace));

        // After 250 ms the walk places the user marker, at index 5 after the five tour markers, on
        // WALK_START. The lat/long label shows it to six decimals.
        Host.idle(250);
        Marker user = mMap.getMarkers().get(5);
        assertEquals("images/mdpi/user.png", user.getIcon().getAssetName());
        assertEquals(WALK_START, user.getPosition());
        assertEquals("53.955400, -1.088500", text(R.id.latLongDisplay));
        // the walk reached Micklegate Bar, which the service plays
        Host.idle(250);
        assertEquals(WALK_NEXT, user.getPosition());
        assertEquals("Micklegate Bar", text(R.id.currentPlace));

        // it stops while the app is paused and walks again from the start when it resumes
        mController.pause();
        // A 1000 ms idle while paused leaves the marker at WALK_NEXT; after resume, one 250 ms
        // step puts it back on WALK_START.
        Host.idle(1000);
        assertEquals(WALK_NEXT, user.getPosition());
        mController.resume();
        Host.idle(250);
        assertEquals(WALK_START, user.getPosition());
    }

    @Test
    public void withTheConfigsOptionsGooglesIndicatorShowsTheUserWithoutLatLongOrRotateButton() {
        ToursService service = Host.startService();
        // With the map's own location indicator on, no user marker is added, so five markers
        // remain. The other two options hide the lat/long label and the rotate button.
        service.getAppConfiguration().googleMapsUserIndicator = true;
        service.getAppConfiguration().showUserLatLong = false;
        service.getAppConfiguration().autoMapRotationAvailable = false;
        service.selectTour(0);
        showMapTab();
        Host.idle(250);

        assertTrue(mMap.isMyLocationEnabled());
        assertEquals(5, mMap.getMarkers().size());
        assertEquals(View.GONE, view(R.id.latLongDisplay).getVisibility());
        assertEquals(View.GONE, view(R.id.toggleMapAutoRotate).getVisibility());
    }

    @Test
    public void aLocationLessAccurateThanTheConfigAsksShowsTheAlertWhoseTapExplainsIt() {
        Host.startService().selectTour(0);
        showMapTab();
        Location location = new Location("gps");
        // An accuracy of 80 m is passed straight to the fragment and is treated as worse than the
        // config allows, so the alert shows. Tapping it opens an explaining dialog, and after a
        // further 250 ms the alert is hidden again.
        location.setAccuracy(80);
        mFragment.locationUpdated(location);

        assertEquals(View.VISIBLE, view(R.id.locationAccuracyAlert).getVisibility());
        view(R.id.locationAccuracyAlert).performClick();
        assertTrue(dialogText(android.R.id.message).startsWith("This app is waiting on an accurate location"));
        Host.idle(250);
        assertEquals(View.GONE, view(R.id.locationAccuracyAlert).getVisibility());
    }

    @Test
    public void tappingAPinsInfoWindowOpensItsContentOrGallery() {
        Host.startService().selectTour(1);
        showMapTab();

        // In tour 1, marker 0 opens ContentActivity and marker 1 opens GalleryActivity.
        // getNextStartedActivity removes each intent it returns, so the null below means the third
        // tap started nothing.
        mMap.clickInfoWindow(mMap.getMarkers().get(0));
        assertEquals(ContentActivity.class.getName(), shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
        mMap.clickInfoWindow(mMap.getMarkers().get(1));
        assertEquals(GalleryActivity.class.getName(), shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
        // Millennium Bridge has only audio
        mMap.clickInfoWindow(mMap.getMarkers().get(2));
        assertNull(shadowOf(mController.get()).getNextStartedActivity());
    }

    @Test
    public void theRotateButtonSwitchesWithAToastAndTheMapFollowsTheLocationWhenOn() {
        Host.startService().selectTour(0);
        showMapTab();
        Host.idle(250);

        // Turning rotation on shows a toast and, with no compass reading yet, a Compass not
        // accurate dialog. The camera then follows the walk from WALK_START to WALK_NEXT, and
        // turning rotation off returns it to the fitted latitude 53.9577.
        view(R.id.toggleMapAutoRotate).performClick();
        assertEquals("Map rotation on", ShadowToast.getTextOfLatestToast());
        assertEquals("Compass not accurate", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(WALK_START, mMap.getCameraPosition().target);
        Host.idle(250);
        assertEquals(WALK_NEXT, mMap.getCameraPosition().target);

        view(R.id.toggleMapAutoRotate).performClick();
        assertEquals("Map rotation off", ShadowToast.getTextOfLatestToast());
        Host.idle(250);
        assertEquals(53.9577, mMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void rotationSwitchedOffBeforeTheMapHasLoadedThenTheTourIsDrawn() {
        ToursService service = Host.startService();
        // Rotation is on by default and is switched off by a tap before showMap gets the map; the
        // later draw must still add the one track polyline.
        service.getAppConfiguration().autoMapRotationDefaultEnabled = true;
        service.selectTour(0);
        mController = Host.startMainActivity();
        mController.get().setBottomBarNavigationItem(R.id.bottombar_map);
        mController.get().getSupportFragmentManager().executePendingTransactions();
        // Takes index 1 of the fragment list as the map fragment, rather than searching for it as
        // showMapTab does.
        mFragment = (MapFragment) mController.get().getSupportFragmentManager().getFragments().get(1);

        view(R.id.toggleMapAutoRotate).performClick();
        assertEquals("Map rotation off", ShadowToast.getTextOfLatestToast());
        showMap(mFragment);
        Host.idle(100);
        assertEquals(1, mMap.getPolylines().size());
    }

    @Test
    public void withRotationOnTheMapTurnsToTheCompassBearingOnceThereIsAReading() {
        ToursService service = Host.startService();
        service.getAppConfiguration().autoMapRotationDefaultEnabled = true;
        // Registers a rotation-vector sensor with the shadow sensor manager before the map opens,
        // so the fragment can listen to it.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(sensor);
        service.selectTour(0);
        showMapTab();
        Host.idle(250);
        assertEquals(WALK_START, mMap.getCameraPosition().target);
        assertEquals(0, mMap.getCameraPosition().bearing, 0);

        // turned 90 degrees clockwise from magnetic north (a -90 degree turn about the vertical axis)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0, 0, (float) -Math.sin(Math.PI / 4)})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // The expected bearing is 90 degrees plus the magnetic declination at WALK_START, computed
        // at altitude 0 and time 0, within 0.6 degrees.
        float declination = new GeomagneticField(53.9554f, -1.0885f, 0, 0).getDeclination();
        assertEquals(90 + declination, mMap.getCameraPosition().bearing, 0.6);

        // the compass is accurate now: switching rotation off asks nothing
        Dialog before = ShadowDialog.getLatestDialog();
        view(R.id.toggleMapAutoRotate).performClick();
        // The same latest dialog proves that no new dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletMapActivityShowsTheMapAndItsExitButtonClosesIt() {
        Host.startService().selectTour(0);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Host.idle(100);
        showMap((MapFragment) activity.getFragment());

        assertEquals(1, mMap.getPolylines().size());
        view(R.id.exitMap).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTourChosenWhileTheMapIsHiddenIsDrawnWhenItShowsAgainWithTheUserMarker() {
        ToursService service = Host.startService();
        service.selectTour(0);
        showMapTab();
        Host.idle(250);

        // The tour changes while the tours tab is shown, and the map tab is shown again only
        // afterwards.
        mController.get().setBottomBarNavigationItem(R.id.bottombar_tours);
        service.selectTour(1);
        mController.get().setBottomBarNavigationItem(R.id.bottombar_map);
        Host.idle(250);

        // River Path has no colour of its own: the config's
        assertEquals(0xff3366cc, mMap.getPolylines().get(0).getColor());
        // River Path's track has 7 points.
        assertEquals(7, mMap.getPolylines().get(0).getPoints().size());
        // 3 pins, 1 GPX waypoint and the user
        assertEquals(5, mMap.getMarkers().size());
    }

    /**
     * Starts the main activity, opens the map tab and hands every MapFragment found to showMap, so
     * the last one found becomes mFragment.
     */
    private void showMapTab() {
        mController = Host.startMainActivity();
        // animations off (as in the developer options), so the clock moves only as a test idles
        ValueAnimator.setDurationScale(0);
        mController.get().setBottomBarNavigationItem(R.id.bottombar_map);
        Host.idle(100);
        for (Fragment fragment : mController.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) showMap((MapFragment) fragment);
        }
    }

    private void showMap(MapFragment fragment) {
        mFragment = fragment;
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> mMap = map);
        Host.idle(0);
    }

    /**
     * Looks the id up in mFragment's view, so showMap or a direct mFragment assignment must come
     * first.
     */
    private View view(int id) {
        return mFragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads a text view of whichever dialog was shown last.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
