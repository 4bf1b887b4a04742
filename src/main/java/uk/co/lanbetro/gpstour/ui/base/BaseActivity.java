/*
 * Starts the tours service when the activity is created and keeps it bound only while the activity
 * is in the foreground, unbinding on pause. On pause it records whether the service should be shut
 * down: when the GPS trigger is off, or when the selected tour has played all its waypoints. If
 * that flag is set when the helper reports a disconnect, the service is stopped. If the activity
 * resumes first, the service is started again with a new binder helper. initialiseService must run
 * before any bind or getService call, because it creates the helper.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceBinderHelper;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;

public abstract class BaseActivity extends AppCompatActivity implements ToursServiceBinderHelper.ServiceConnectionListener {
    private ToursServiceBinderHelper mServiceBinder;
    /**
     * Written in onPause. serviceDisconnected reads it to decide whether to stop the service, and
     * onResume reads it to decide whether to restart it.
     */
    private boolean mShutdownService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialiseService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have been stopped after the last pause, so it is started again and the
        // binder helper is replaced before binding.
        if (mShutdownService) {
            initialiseService();
            mShutdownService = false;
        }
        mServiceBinder.doBindService(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToursServiceInterface service = getService();
        if (service != null) {
            // This is only updated while a service is available; otherwise the earlier decision is
            // kept.
            mShutdownService = !service.isGpsTriggerStateOn() || isCurrentTourCompleted(service);
        }
        mServiceBinder.doUnbindService(getApplicationContext());
    }

    /**
     * Index -1 (no tour selected) counts as completed. Otherwise the tour is completed when the
     * count of played track titles equals its waypoint count, for example 5 titles for a tour of 5
     * waypoints.
     */
    private boolean isCurrentTourCompleted(ToursServiceInterface service) {
        int selectedTourIndex = service.getSelectedTourIndex();
        if (selectedTourIndex == -1) return true;
        Tour tour = service.getTour(selectedTourIndex);
        return service.getGpsPlayedTrackTitles().size() == tour.getWaypoints().length;
    }

    public void initialiseService() {
        Intent tourService = new Intent(this, ToursService.class);
        tourService.setAction(ToursService.ACTION_START_FOREGROUND);

        UserPreferences userPrefs = new UserPreferences(this);
        boolean gps = userPrefs.getGps();
        // On API 26 and above with the GPS preference on, the service is started as a foreground
        // service; in every other case it is a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && gps) {
            startForegroundService(tourService);
        } else {
            startService(tourService);
        }

        // A new helper is created on each call. onResume binds through it, so this must run before
        // the first bind.
        mServiceBinder = new ToursServiceBinderHelper();
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public ToursServiceInterface getService() {
        return mServiceBinder.getService();
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
    }

    @Override
    public void serviceDisconnected() {
        // The service is stopped only when the last pause found GPS off or the tour finished.
        if (mShutdownService) {
            Intent tourService = new Intent(this, ToursService.class);
            stopService(tourService);
        }
    }
}
