/*
 * Gets device locations from the fused location provider, and from Demo broadcasts when a demo
 * runs, and passes each fix to a delegate. connect creates the client, registers the demo receiver
 * and starts updates. requestLocationUpdates checks permission, builds a high-accuracy request
 * whose interval depends on charging state, and subscribes only after the location settings check
 * succeeds. Each request lasts one hour: a timer pauses updates when it expires, and a fix the
 * delegate accepts within five minutes of expiry renews the request. Only the Activity constructor
 * can show permission prompts and the settings dialog.
 */
package uk.co.lanbetro.gpstour.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lanbetro.gpstour.model.Globals;

/**
 * Provides service to determine device location through either fused or injected demo location.
 */
public class LocationHelper {

    /**
     * onLocationHelperConnected fires whenever permission is found or granted. locationUpdated
     * receives each fix and returns true if it used it, and only an accepted fix can renew the
     * request.
     */
    public interface LocationHelperDelegate {
        void onLocationHelperConnected();
        boolean locationUpdated(final Location location);
    }

    public enum LocationHelperPermissionResult { PERMISSION_GRANTED, PERMISSION_DENIED, NOT_HANDLED }
    private static final Logger LOG = LoggerFactory.getLogger(LocationHelper.class);
    /**
     * Used both as the permission request code and as the settings-resolution request code.
     */
    private static final int REQUEST_PERMISSION_ACCESS_LOCATION = 1002;
    private static final long RENEW_LOCATION_REQUEST_IF_EXPIRES_IN = 5 * 60 * 1000;     // attempt to establish a new request if it is due to expire within 5 minutes.
    private static final long EXPIRATION_DURATION = 60 * 60 * 1000;     // request 1 hour expiration

    /**
     * Bound to the looper of the constructing thread, where the expiry timer runs.
     */
    private final Handler mHandler = new Handler();
    private final LocationHelperDelegate mDelegate;
    private final AppCompatActivity mActivity;
    private final Context mContext;
    private FusedLocationProviderClient mFusedLocationClient;
    private boolean mGpsTriggerOn;
    private boolean mAppCannotAskToChangeToUseGps;
    private boolean mDisableAskUserForLocationAccess;
    /**
     * Set when a request is built and cleared by pause or by a resolvable settings failure. It
     * gates demo fixes and keeps connect from requesting twice.
     */
    private boolean mLocationUpdatesActive;
    private final boolean mIsUsedInBackground;

    private LocationRequest mCurrentLocationRequest;
    private Location mLastLocation;
    private BroadcastReceiver mDemoReceiver;

    /**
     * When the request reaches its one-hour expiration, stops updates and clears the active flag.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("Pausing as location request expired");
            pause();
        }
    };

    public LocationHelper(final AppCompatActivity activity, final LocationHelperDelegate delegate, final boolean isUsedInBackground) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mDelegate = delegate;
        mIsUsedInBackground = isUsedInBackground;
    }

    public LocationHelper(final Context context, final LocationHelperDelegate delegate, final boolean isUsedInBackground) {
        mActivity = null;
        mContext = context.getApplicationContext();
        mDelegate = delegate;
        mIsUsedInBackground = isUsedInBackground;
    }

    public boolean isHardwareGPSAvailable() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isDeniedAccessToEnableGPS() {
        return mAppCannotAskToChangeToUseGps;
    }

    public void setGpsTriggerOn(final boolean enabled) {
        mGpsTriggerOn = enabled;
    }

    public void connect() {
        if (mFusedLocationClient == null) {
            LOG.info("Creating fused location client");
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        // Registered once for each connect/disconnect cycle. Demo broadcasts become fixes only
        // while updates are active, so a paused helper ignores them.
        if (mDemoReceiver == null) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mDemoReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, final Intent intent) {
                            if (mLocationUpdatesActive) {
                                LOG.info("Registering fused location client receiver in LocationHelper");
                                final Location location = new Location("DEMO");
                                location.setLatitude(intent.getDoubleExtra(Demo.EXTRA_LATITUDE, 0d));
                                location.setLongitude(intent.getDoubleExtra(Demo.EXTRA_LONGITUDE, 0d));
                                // Demo fixes go through the same listener as fused results.
                                mLocationListener.onLocationChanged(location);
                            }
                        }
                    }, new IntentFilter(Demo.INTENT_FILTER));
        }
        if (!mLocationUpdatesActive) {
            LOG.info("Requesting location updates");
            requestLocationUpdates();
        }
    }

    /**
     * Stops updates before unregistering, so neither source delivers fixes afterwards; connect can
     * later register again and restart.
     */
    public void disconnect() {
        if (mLocationUpdatesActive) {
            LOG.info("Pausing location updates");
            pause();
        }
        if (mDemoReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDemoReceiver);
            mDemoReceiver = null;
        }
    }

    /**
     * Does nothing if there is no client or updates are off. Otherwise it removes the callback and
     * clears the request, so isLocationRequestExpiringSoon then returns false.
     */
    public void pause() {
        if (mFusedLocationClient != null && mLocationUpdatesActive) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationUpdatesActive = false;
            mCurrentLocationRequest = null;
        }
    }

    /**
     * Handles only REQUEST_PERMISSION_ACCESS_LOCATION and judges the grant by the first result,
     * the fine-location entry; any other code returns NOT_HANDLED so the caller can deal with it.
     */
    public LocationHelperPermissionResult handleOnRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION_ACCESS_LOCATION) {
            LOG.info("Location permission request received");
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (mDelegate != null) mDelegate.onLocationHelperConnected();

                try {
                    return LocationHelperPermissionResult.PERMISSION_GRANTED;
                } catch (SecurityException e) {
                    showLocationPermissionDenied();
                    return LocationHelperPermissionResult.PERMISSION_DENIED;
                }
            } else {
                showLocationPermissionDenied();
                return LocationHelperPermissionResult.PERMISSION_DENIED;
            }
        }
        return LocationHelperPermissionResult.NOT_HANDLED;
    }

    /**
     * Returns true only when fine and coarse location are both already granted, notifying the
     * delegate each time. Otherwise it opens the system prompt when there is an Activity and
     * returns false; the answer arrives later through handleOnRequestPermissionsResult.
     */
    private boolean askForPermission() {


        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LOG.info("Location permission granted");
            if (mDelegate != null) mDelegate.onLocationHelperConnected();
            return true;
        }

        if (mActivity != null) {
            LOG.info("Asking for location permission");
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_ACCESS_LOCATION);
        }
        return false;
    }

    public void requestLocationUpdates() throws SecurityException {
        if (!askForPermission()) {
            LOG.info("Cannot start location updates");
            return;
        }

        // Removes any earlier subscription, so the callback has only one live request.
        pause();     // clear any existing updates

        mLocationUpdatesActive = true;
        // The expiry is set one hour ahead on the elapsed-realtime clock, which
        // isLocationRequestExpiringSoon compares against.
        mCurrentLocationRequest = LocationRequest.create();
        mCurrentLocationRequest.setExpirationDuration(EXPIRATION_DURATION);
        mCurrentLocationRequest.setFastestInterval(Globals.LOCATION_FASTEST_INTERVAL);

        // The interval is chosen only when the request is built, so a change in charging state
        // takes effect at the next request.
        if (isPowerConnected()) {
            mCurrentLocationRequest.setInterval(Globals.LOCATION_INTERVAL_POWER_CONNECTED);
        } else {
            mCurrentLocationRequest.setInterval(Globals.LOCATION_INTERVAL_BATTERY);
        }

        mCurrentLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mCurrentLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(mContext);
        // Updates are subscribed only once the settings check passes; because the active flag is
        // already set, a connect made in the meantime does not start a second request.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                mFusedLocationClient.requestLocationUpdates(mCurrentLocationRequest, mLocationCallback, null);
                LOG.info("Location updates requested");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Location settings are not satisfied; let the user fix them from a dialog if possible.
                if (e instanceof ResolvableApiException) {
                    // no updates were requested: connect() asks again once the settings are fixed
                    mLocationUpdatesActive = false;
                    // Without an Activity no dialog can be shown, so updates stay off.
                    if (mActivity != null) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(mActivity, REQUEST_PERMISSION_ACCESS_LOCATION);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                }
            }
        });

        // The expiry timer restarts with each request, so a renewal pushes it back a full hour.
        mHandler.removeCallbacks(mExpiredRunnable);
        mHandler.postDelayed(mExpiredRunnable, EXPIRATION_DURATION);
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver. AC, USB and wireless
     * charging all count as connected; -1, meaning no extra, counts as not connected.
     */
    private boolean isPowerConnected() {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    private void showLocationPermissionDenied() {
        LOG.info("Permission denied to access device location");
        Toast.makeText(mContext, "Permission denied to access device location", Toast.LENGTH_LONG).show();
    }

    /**
     * Receives fixes from both sources: it stores the fix for lastLocation, passes it to the
     * delegate and, if the delegate used it, renews a request close to expiry. Example: a fix
     * accepted 57 minutes in leaves 3 minutes, which is under the 5-minute threshold, so a new
     * one-hour request is made.
     */
    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            if (mDelegate != null) {
                if (mDelegate.locationUpdated(location)) {
                    if (isLocationRequestExpiringSoon()) {
                        requestLocationUpdates();
                    }
                }
            }
        }
    };

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            LOG.info("Location result received " + locationResult);
            if (locationResult == null) {
                return;
            }

            // Only the newest fix in a batch is delivered.
            Location location = locationResult.getLastLocation();
            mLocationListener.onLocationChanged(location);
        }
    };

    private boolean isLocationRequestExpiringSoon() {
        if (mCurrentLocationRequest == null) return false;
        // Both times are on the elapsed-realtime clock, so changes to the wall clock do not affect
        // the check.
        long msUntilExpires = mCurrentLocationRequest.getExpirationTime() - SystemClock.elapsedRealtime();
        return msUntilExpires < RENEW_LOCATION_REQUEST_IF_EXPIRES_IN;
    }

    public void setAskedUserForLocationAccess() {
        mDisableAskUserForLocationAccess = true;
    }

    /**
     * Most recent fix from either source, or null before the first one.
     */
    public Location lastLocation() {
        return mLastLocation;
    }
}
