/*
 * Simulates movement by replaying a list of coordinates as local broadcasts, one every 250 ms, on
 * the thread that first calls start. setTrack must come before start, because the runnable reads
 * the list on every tick. After the last point the position wraps to the first, so the route loops
 * until stop. LocationHelper receives these broadcasts as location fixes.
 */
package uk.co.lanbetro.gpstour.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Demo {

    public static String INTENT_FILTER = "uk.co.lanbetro.gpstour.location.Demo";
    public static String EXTRA_LATITUDE = "LATITUDE";
    public static String EXTRA_LONGITUDE = "LONGITUDE";

    private int mCurrentPosition;
    private List<LatLng> mTrackLatLngs;
    private Handler mHandler;
    private boolean mRunning;
    private final Context mContext;

    public Demo(final Context context) {
        mContext = context.getApplicationContext();
    }

    public void setTrack(final List<LatLng> latLngs) {
        mTrackLatLngs = latLngs;
        mCurrentPosition = 0;
    }

    public void start() {
        if (mHandler == null) mHandler = new Handler();
        mRunning = true;
        postNextLocation();
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(locationRunnable);
    }

    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentPosition < mTrackLatLngs.size()) {
                LatLng location = mTrackLatLngs.get(mCurrentPosition++);
                // Wraps after the last point; with three points the order is 0, 1, 2, 0 and so on.
                if (mCurrentPosition >= mTrackLatLngs.size()) mCurrentPosition = 0;

                final Intent intent = new Intent(INTENT_FILTER);
                intent.putExtra(EXTRA_LATITUDE, location.latitude);
                intent.putExtra(EXTRA_LONGITUDE, location.longitude);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            // Reposts even when the list is empty, so ticking continues until stop removes the
            // callback.
            postNextLocation();
        }
    };

    private void postNextLocation() {
        mHandler.postDelayed(locationRunnable, 250);
    }
}
