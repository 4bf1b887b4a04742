/*
 * Shows the selected tour on a Google map: its track as a polyline, its waypoints as pins, and the
 * user's position as either a custom marker or the map's own location dot. The map arrives
 * asynchronously, and tourChanged draws nothing until the map has finished loading; after that it
 * redraws only when the selected tour index differs from the one last drawn. Location updates from
 * LocationHelper and bearing updates from BearingHelper both go to centreAndRotateMap, which
 * follows the user only while map rotation is on; otherwise zoomMap fits the camera to the bounds
 * collected while drawing. The helpers and the track-changed receiver run from onResume to
 * onPause, and tapping a pin's info window opens that waypoint's content or gallery screen.
 */
package uk.co.lanbetro.gpstour.ui.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Objects;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.location.BearingHelper;
import uk.co.lanbetro.gpstour.location.Demo;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.MapWaypoint;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.ImageUtils;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;

public class MapFragment extends BaseFragment implements LocationHelper.LocationHelperDelegate {

    /**
     * Shows the playing waypoint's translated title, or a localised no-track message.
     */
    private TextView mCurrentTrackTitle;
    private TextView mUserLocation;
    private ImageButton mExitMap;
    private ImageButton mToggleAutoRotate;
    private ImageView mLocationAccuracyAlert;
    private GoogleMap mMap;
    /**
     * Set only by the map's loaded callback; tourChanged and locationUpdated do nothing while it
     * is false.
     */
    private boolean mMapLoaded;
    /**
     * Index of the tour last drawn; -1 means none, so the first valid selection always draws.
     */
    private int mLastSelectedTour;
    /**
     * Gathers every track point and pin position of the drawn tour; stays null until the first
     * draw, which zoomMap treats as nothing to fit.
     */
    private LatLngBounds.Builder mLatLngBounds;
    private LocationHelper mLocationHelper;
    private BearingHelper mBearingHelper;
    /**
     * Custom marker for the user's position; dropped when the map is cleared and recreated on the
     * next location update.
     */
    private Marker mUserMarker;
    /**
     * Non-null while a demo walk is running; onPause stops it and sets it back to null.
     */
    private Demo mDemo;
    /**
     * Size of the last text-labelled pin generated; mPinHeight is the padding, in pixels, used
     * when fitting bounds in zoomMap and stays 0 when no pin has text.
     */
    private int mPinWidth;
    private int mPinHeight;
    /**
     * When true, the map's built-in location dot replaces mUserMarker.
     */
    private boolean mGoogleMapsUserIndicator;

    /**
     * Refreshes the title when the service broadcasts TOUR_OR_TRACKS_CHANGED_INTENT; it is
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver updateTrackBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentAndNextTrackTitles();
        }
    };

    @Override
    public int getContentLayout() {
        return R.layout.fragment_map;
    }

    @Override
    public void setupContentLayout(View view) {

        // Reset so that the next tourChanged redraws even if the service still holds the same tour
        // index.
        mLastSelectedTour = -1;
        mCurrentTrackTitle = view.findViewById(R.id.currentPlace);
        mExitMap = view.findViewById(R.id.exitMap);
        // The exit button closes the activity on tablets and is hidden on other devices.
        if (((BaseActivity) getActivity()).isTablet()) {
            mExitMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            mExitMap.setVisibility(View.GONE);
        }
        mToggleAutoRotate = view.findViewById(R.id.toggleMapAutoRotate);
        mToggleAutoRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoRotate();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // tourChanged needs both mMap and mMapLoaded, so the first draw happens here once
                // loading ends.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mMapLoaded = true;
                        tourChanged();
                    }
                });
                // Closing any info window refits the whole tour with an animation.
                mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        zoomMap(true);
                    }
                });
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Waypoint pins carry their list index as an Integer tag from
                        // addWaypoints; the user marker has no tag, so it is ignored here.
                        Object tag = marker.getTag();
                        if (tag instanceof Integer) {
                            int index = (int)tag;
                            showWaypointPlace(index);
                        }
                    }
                });
            }
        });


        mUserLocation = view.findViewById(R.id.latLongDisplay);
        mLocationAccuracyAlert = view.findViewById(R.id.locationAccuracyAlert);
        mLocationAccuracyAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationAccuracyInfo();
            }
        });

        // This fragment is the delegate that receives locationUpdated and
        // onLocationHelperConnected; onResume recreates the helper if it is null.
        mLocationHelper = new LocationHelper(getContext(), this, false);
    }

    @Override
    public void oneTimeSetup() {
        // Hides the coordinates line when the service turns it off; otherwise shows a placeholder
        // until the first fix.
        if (!getService().isShouldShowUserLocationOnMap()) {
            mUserLocation.setVisibility(View.GONE);
        } else {
            mUserLocation.setText("Getting location...");
        }
    }

    @Override
    public void whenEverythingIsReady(ToursServiceInterface tsi) {
        // Without a map there is nothing to draw yet; even with one, tourChanged still waits for
        // the loaded flag.
        if (mMap != null) {
            tourChanged();
        }
        updateCurrentAndNextTrackTitles();

        // A demo starts only in a debug configuration, when the current tour has a track and no
        // demo is already running.
        if (mDemo == null && tsi.getAppConfiguration().debug && tsi.getCurrentTourMapTrack() != null) {
            startDemo();
        }

        // Switches to the map's own location dot, which also removes any custom user marker.
        if (tsi.getAppConfiguration().googleMapsUserIndicator) {
            mGoogleMapsUserIndicator = true;
            enableGoogleUserLocation();
        }

        // The rotation button is hidden when rotation is unavailable; otherwise its icon is set,
        // which also shows a toast.
        if (!tsi.isMapRotationAvailable()) {
            mToggleAutoRotate.setVisibility(View.GONE);
        } else {
            updateMapAutoRotateButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mLocationHelper == null) {
            mLocationHelper = new LocationHelper(getContext(), this, false);
        }
        mLocationHelper.connect();
        Context context = getContext();
        if (context != null) {
            mBearingHelper = new BearingHelper();
            // Each bearing change recentres on the last known location; centreAndRotateMap ignores
            // this unless rotation is on and the map exists.
            mBearingHelper.start(context, new BearingHelper.Listener() {
                @Override
                public void bearingUpdated() {
                    centreAndRotateMap(mLocationHelper.lastLocation());
                }
            });
        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateTrackBroadcastReceiver, new IntentFilter(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
    }

    @Override
    public void onPause() {

        // Undoes the work of onResume, so that receiver, location updates and compass stop while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateTrackBroadcastReceiver);

        mLocationHelper.disconnect();

        if (mDemo != null) {
            mDemo.stop();
            // Cleared so that whenEverythingIsReady can start a fresh demo later.
            mDemo = null;
        }

        if (mBearingHelper != null) {
            mBearingHelper.stop();
            // With the helper gone, centreAndRotateMap applies no bearing and toggleAutoRotate
            // shows no accuracy warning.
            mBearingHelper = null;
        }

        super.onPause();
    }

    private void showLocationAccuracyInfo() {
        String message;
        // Messages are checked in priority order: permission refused first, then missing GPS
        // hardware, then a plain wait for a fix.
        if (getService().isDeniedPermissionToEnableGPS()) {
            message = "You have denied this app the ability to enable GPS. GPS is required for this app to work properly.";
        } else if (!getService().isHardwareGPSAvailable()) {
            message = "This app does not have access to GPS. It may be that your device doesn't have a GPS receiver. GPS is required for this app to work properly.";
        } else {
            message = "This app is waiting on an accurate location from the GPS receiver. If this is taking more than a few minutes check your device settings.";
        }
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible it redraws only if the tour changed, and it always refreshes the
        // title.
        if (!hidden) {
            if (mMap != null) {
                tourChanged();
            }
            updateCurrentAndNextTrackTitles();
        }
    }

    private void tourChanged() {

        // Guards run in this order: no service, map not loaded, no tour selected, or the tour
        // already drawn. For example, with tour 2 drawn and tour 2 still selected, nothing is
        // cleared or redrawn.
        if (getService() == null)
            return;

        if (!mMapLoaded)
            return;

        if (getService().getSelectedTourIndex() == -1)
            return;

        if (mLastSelectedTour == getService().getSelectedTourIndex())
            return;

        mLastSelectedTour = getService().getSelectedTourIndex();
        // Clearing removes every marker and polyline, including the user marker, so its reference
        // is dropped and the next location update recreates it.
        mMap.clear();
        mUserMarker = null;
        // Bounds and pin size start empty for each tour so the fit covers only what is drawn
        // below.
        mLatLngBounds = new LatLngBounds.Builder();
        mPinWidth = 0;
        mPinHeight = 0;

        addTrack();
        if (getService().isShowJsonWaypoints()) {
            addWaypointsFromTourJson();
        }
        if (getService().isShowGpxWaypoints()) {
            addWaypointsFromGpx();
        }
        // The first fit after drawing jumps straight into place without animating.
        zoomMap(/* animated */ false);

    }

    private void startDemo() {

        // Mimics a user walking along the current track.

        if (mDemo == null) {
            mDemo = new Demo(getContext());
        }
        // The demo follows the current tour's track, which whenEverythingIsReady has already
        // checked is not null.
        mDemo.setTrack(getService().getCurrentTourMapTrack());
        mDemo.start();
    }

    private void addTrack() {

        List<LatLng> track = getService().getCurrentTourMapTrack();

        // With no track, the bounds are left untouched and only pins, if any, decide the fit.
        if (track == null)
            return;

        PolylineOptions options = new PolylineOptions();
        options.color(getService().getCurrentTourTrackColor());
        // Each point goes into both the polyline and the bounds, so zoomMap frames the whole
        // route.
        for (LatLng point : track) {
            options.add(point);
            mLatLngBounds.include(point);
        }

        mMap.addPolyline(options);
    }

    private void addWaypointsFromTourJson() {
        addWaypoints(getService().getCurrentTourMapJsonWaypoints());
    }

    private void addWaypointsFromGpx() {
        addWaypoints(getService().getCurrentTourMapGpxWaypoints());
    }

    private void addWaypoints(List<MapWaypoint> waypoints) {

        // Starting from the current fields means a list with no text pins keeps the size from an
        // earlier list; within a list the last text pin wins.
        int pinWidth = mPinWidth;
        int pinHeight = mPinHeight;
        // Tags count from 0 within each list, and showWaypointPlace uses them to index the
        // selected tour's waypoint array.
        int index = 0;

        for (MapWaypoint waypoint : waypoints) {

            MarkerOptions options = new MarkerOptions();
            options.position(waypoint.getLatLng());

            // ImageUtils picks the device-dependent name of the PNG marker asset.
            String assetPath = ImageUtils.deviceDependentImageName(getContext(), waypoint.getMarkerImageName(), "png");

            BitmapDescriptor bitmapDescriptor;

            // Pins without text use the asset directly; pins with text get it drawn over the same
            // image by MapPinCreator, which also reports the pin size.
            if (waypoint.getText() == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromAsset(assetPath);
            } else {
                MapPinCreator mapPin = new MapPinCreator(getContext(), assetPath, waypoint.getText(), waypoint.getTextRect(), waypoint.getTextSize(), waypoint.getTextColor());
                bitmapDescriptor = mapPin.generateBitmapDescriptor();
                pinWidth = mapPin.getWidth();
                pinHeight = mapPin.getHeight();
            }

            options.icon(bitmapDescriptor);
            // The title is translated when present; a null title passes through as null.
            options.title(waypoint.getTitle() == null ? null : Localiser.INSTANCE.translate(waypoint.getTitle()));
            Marker marker = mMap.addMarker(options);
            marker.setTag(index);
            mLatLngBounds.include(waypoint.getLatLng());
            index++;
        }

        mPinWidth = pinWidth;
        mPinHeight = pinHeight;
    }

    private void zoomMap(boolean animated) {
        // Nothing to fit before the tour is drawn, nor when it has no track and no pins shown
        if (mLatLngBounds == null)
            return;
        final LatLngBounds latLngBounds;
        try {
            // The catch covers the empty builder case, since build throws IllegalStateException
            // when no point was included.
            latLngBounds = mLatLngBounds.build();
        } catch (IllegalStateException e) {
            return;
        }
        // cu fits the bounds with mPinHeight pixels of padding; cp first recentres on the bounds
        // at the current zoom with bearing 0, which undoes any rotation.
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, mPinHeight);
        final CameraUpdate cp = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLngBounds.getCenter())
                .zoom(mMap.getCameraPosition().zoom)
                .bearing(0)
                .build());

        if (animated) {
            // When animated, the fit runs only after the recentring finishes; if that animation is
            // cancelled, the fit is skipped.
            mMap.animateCamera(cp, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mMap.animateCamera(cu);
                }

                @Override
                public void onCancel() {
                    return;
                }
            });
        } else {
            // Without animation both moves are applied in order, so the camera ends on the fitted
            // bounds.
            mMap.moveCamera(cp);
            mMap.moveCamera(cu);
        }

    }

    @SuppressLint("MissingPermission")
    private void enableGoogleUserLocation() {
        Context context = getContext();
        if (mMap != null && context != null) {
            // The dot is enabled only if both fine and coarse location permissions are granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
            // The custom marker is removed whenever map and context exist, whether or not the dot
            // could be enabled.
            if (mUserMarker != null) {
                mUserMarker.remove();
                mUserMarker = null;
            }
        }
    }

    @Override
    public boolean locationUpdated(Location location) {

        if (location == null)
            return true;
        if (!mMapLoaded)
            return true;
        if (getService() == null)
            return true;

        // The alert shows when the reported accuracy radius is larger than the service's desired
        // value; with a desired value of 10, an accuracy of 25 shows it and 8 hides it.
        mLocationAccuracyAlert.setVisibility(location.getAccuracy() > getService().getDesiredLocationAccuracy()
                ? View.VISIBLE
                : View.GONE);

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mGoogleMapsUserIndicator) {
            enableGoogleUserLocation();
        } else {
            if (mUserMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(latLng);
                // The user icon is centred on the position and drawn with zIndex 1, above pins at
                // the default zIndex.
                options.icon(BitmapDescriptorFactory.fromAsset(ImageUtils.deviceDependentImageName(getContext(), "user", "png")));
                options.anchor(0.5f, 0.5f);
                options.zIndex(1.0f);
                mUserMarker = mMap.addMarker(options);
            } else {
                mUserMarker.setPosition(latLng);
            }
        }

        // After the marker is placed, the title, the coordinates text and the camera are updated
        // in that order.
        updateCurrentAndNextTrackTitles();
        updateUserLocation(location);
        centreAndRotateMap(location);
        return true;
    }

    @Override
    public void onLocationHelperConnected() {
        // Recentres straight away on whatever location the helper already holds, before any new
        // update arrives.
        centreAndRotateMap(mLocationHelper.lastLocation());
    }

    private void updateCurrentAndNextTrackTitles() {
        if (getService() == null)
            return;

        // A null title means nothing is playing, and the localised App.NoTrackPlaying text is
        // shown.
        String currentTrackTitle = getService().getPlayingWaypointTitle();
        if (currentTrackTitle != null) {
            mCurrentTrackTitle.setText(Localiser.INSTANCE.translate(currentTrackTitle));
        } else {
            mCurrentTrackTitle.setText(Localiser.INSTANCE.stringForIdentifier("App.NoTrackPlaying"));
        }
    }

    private void updateUserLocation(Location location) {
        String text;
        if (location == null) {
            text = Localiser.INSTANCE.stringForIdentifier("App.GpsNoLocation");
        } else {
            // Coordinates are shown to six decimal places, e.g. "51.501364, -0.141890".
            text = String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude());
        }
        mUserLocation.setText(text);
    }

    void showWaypointPlace(int waypointNum) {
        ToursServiceInterface service = getService();
        if (service == null)
            return;
        Context context = getContext();
        // Leaves without starting anything when the fragment has no context or its activity is
        // gone or finishing.
        if (context == null || getActivity() == null || getActivity().isFinishing())
            return;
        int tourNum = service.getSelectedTourIndex();
        if (tourNum == -1)
            return;
        AudioWaypoint waypoint = service.getTour(tourNum).getWaypoints()[waypointNum];
        // Content takes precedence over a gallery, and each launch is logged to analytics under
        // the translated waypoint name; a waypoint with neither does nothing.
        if (waypoint.shouldShowContentFragment()) {
            AnalyticsManager.getInstance().getAnalytics().transcriptView(Localiser.INSTANCE.translate(waypoint.getName()));
            Intent intent = new Intent(context, ContentActivity.class);
            Bundle args = ContentFragment.Companion.createBundle(context, waypoint.getContentItems(), waypoint.getName(), null, true);
            intent.putExtras(args);
            startActivity(intent);
        } else if (waypoint.hasImageGalleries()) {
            AnalyticsManager.getInstance().getAnalytics().galleryView(Localiser.INSTANCE.translate(waypoint.getName()));
            Intent intent = new Intent(context, GalleryActivity.class);
            Bundle args = GalleryFragment.Companion.createBundle(Objects.requireNonNull(waypoint.imageGallery()), 0);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    private void updateMapAutoRotateButton() {
        String message;

        ToursServiceInterface service = getService();
        if (service == null)
            return;

        // The icon and the toast both follow the service's rotation setting; the toast also
        // appears when whenEverythingIsReady calls this.
        if (service.isMapRotationOn()) {
            mToggleAutoRotate.setImageResource(R.drawable.map_auto_rotate_on);
            message = Localiser.INSTANCE.stringForIdentifier("App.MapAutoRotateOn");
        } else {
            mToggleAutoRotate.setImageResource(R.drawable.map_auto_rotate_off);
            message = Localiser.INSTANCE.stringForIdentifier("App.MapAutoRotateOff");
        }
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void toggleAutoRotate() {
        ToursServiceInterface service = getService();
        if (service == null)
            return;
        // The setting lives in the service, so it outlasts this fragment.
        service.setMapRotationOn(!service.isMapRotationOn());
        updateMapAutoRotateButton();
        // Turning rotation on follows the last known location; turning it off refits the tour, and
        // zoomMap resets the bearing to 0.
        if (service.isMapRotationOn()) {
            centreAndRotateMap(mLocationHelper.lastLocation());
        } else {
            zoomMap(true);
        }
        BearingHelper bearingHelper = mBearingHelper;
        Context context = getContext();
        // The compass accuracy warning appears after either toggle while the bearing helper
        // reports inaccuracy.
        if (bearingHelper != null && !bearingHelper.isAccurate() && context != null) {
            new AlertDialog.Builder(context)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("App.MapAccuracyIssueTitle"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("App.MapAccuracyIssueBody"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                .show();
        }
    }

    public void centreAndRotateMap(Location location) {
        ToursServiceInterface service = getService();
        if (service == null)
            return;
        if (!service.isMapRotationOn())
            return;
        if (location == null)
            return;
        // Bearing and location updates can arrive before the map is ready
        if (mMap == null)
            return;

        // The current zoom is kept, so only the centre and bearing change.
        CameraPosition.Builder builder = CameraPosition.builder().zoom(mMap.getCameraPosition().zoom);

        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
        builder.target(target);

        // The bearing is applied only when the helper exists and returns one; otherwise the
        // position uses the builder's default bearing.
        if (mBearingHelper != null) {
            Integer bearing = mBearingHelper.bearing(location);
            if (bearing != null) {
                builder.bearing(bearing);
            }
        }

        CameraPosition cameraPosition = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.animateCamera(cameraUpdate);
    }

}
