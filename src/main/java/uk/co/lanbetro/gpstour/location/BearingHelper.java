/*
 * Turns rotation vector sensor events into a compass heading. start registers this object with the
 * sensor manager. Each onSensorChanged then stores the azimuth in degrees and the event accuracy,
 * and notifies the listener. bearing adds the magnetic declination at a given location to give
 * degrees from true north. Until the first sensor event arrives, bearing returns null; stop
 * unregisters this object and drops the listener.
 */
package uk.co.lanbetro.gpstour.location;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Follows the compass (the rotation vector sensor) to give the device heading.
 */
public class BearingHelper implements SensorEventListener {

    public interface Listener {
        void bearingUpdated();
    }

    private SensorManager mSensorManager;
    private Listener mListener;
    private Float mMagneticHeading;
    /**
     * Starts unreliable, so isAccurate stays false until the sensor reports medium or high
     * accuracy.
     */
    private int mAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public void start(Context context, Listener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // On a device without a rotation vector sensor nothing is registered, so bearing stays
        // null and the listener is never called.
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mListener = null;
    }

    public boolean isAccurate() {
        return mAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    }

    /**
     * The device heading in degrees from true north at the location, or null before any compass reading.
     */
    public Integer bearing(Location location) {
        if (mMagneticHeading == null) {
            return null;
        }
        float heading = mMagneticHeading;
        if (location != null) {
            heading += new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getTime()).getDeclination();
        }
        // The azimuth lies in -180..180, so adding 360 before the modulo keeps it non-negative;
        // e.g. -170 plus a declination of -3 gives (-173 + 360) % 360 = 187.
        return Math.round((heading + 360) % 360);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians about the device z axis, measured from magnetic
        // north, so the declination is only added later in bearing.
        mMagneticHeading = (float) Math.toDegrees(orientation[0]);
        mAccuracy = event.accuracy;
        if (mListener != null) {
            mListener.bearingUpdated();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        mAccuracy = accuracy;
    }
}
