/*
 * prepare() registers for the first present sensor type, in the order rotation vector,
 * accelerometer, gyroscope. release() unregisters and clears the gyroscope timing, and both can be
 * called again safely. Each reading updates the up vector, and getGyroState turns it into two
 * angles in degrees, measured from a centre captured at the first reading after creation or after
 * a reset. Methods that touch the shared fields are synchronized, so a reading and a query never
 * interleave.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's tilt, followed through the "up" direction in device coordinates: taken from the
 * rotation vector or the accelerometer, or turned along with the gyroscope's rotation rates,
 * whichever the device has first.
 */
public class FrameSource implements SensorEventListener {

    /**
     * The order is the preference: only the first type the device has is used, never more than
     * one.
     */
    private static final int[] SENSOR_TYPES = {
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE};

    private final SensorManager sensorManager;
    /**
     * Starts as the device's y axis, the phone held upright, until a reading replaces it.
     */
    private final float[] up = {0f, 1f, 0f};
    /**
     * Scratch matrix for the rotation vector, reused so no array is made per reading.
     */
    private final float[] rotation = new float[9];
    private float originX;
    private float originY;
    /**
     * True from the start, so the first reading sets the centre.
     */
    private boolean recentre = true;
    /**
     * 0 means there is no earlier gyroscope reading; the first one only records its time.
     */
    private long lastTimestamp;
    private boolean listening;

    public FrameSource(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void prepare() {
        if (listening || sensorManager == null) {
            return;
        }
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                // listening takes registerListener's result, so a failed registration lets a later
                // prepare() try again. The loop returns at the first present sensor either way and
                // does not fall through to the next type.
                listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                return;
            }
        }
    }

    public synchronized void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        listening = false;
        // Clearing the timestamp keeps the time spent paused from being integrated as one large
        // step on resume.
        lastTimestamp = 0;
    }

    /**
     * The tilt from the centre; a reset takes the position at the next reading as the centre.
     */
    public synchronized GyroState getGyroState(boolean reset) {
        // |= keeps a requested reset pending until a reading clears it; while it is pending, the
        // no-argument GyroState is returned.
        recentre |= reset;
        return recentre ? new GyroState() : new GyroState(tiltX() - originX, tiltY() - originY);
    }

    private float tiltX() {
        // Sideways tilt, the angle of up out of the device's y-z plane: (0,1,0) gives 0° and
        // (1,0,0) gives 90°.
        return (float) Math.toDegrees(Math.atan2(up[0], Math.hypot(up[1], up[2])));
    }

    private float tiltY() {
        // Forward and back tilt, the angle of up within the y-z plane from the y axis: (0,1,0)
        // gives 0°, (0,0,1) gives 90°, in the range -180° to 180°.
        return (float) Math.toDegrees(Math.atan2(up[2], up[1]));
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotation, v);
                // Elements 6 to 8, the last row of the rotation matrix, are the world's z axis
                // (the sky) in device coordinates.
                System.arraycopy(rotation, 6, up, 0, 3);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // At rest the accelerometer reads the reaction to gravity, which points up; the
                // vector is used unscaled, since both angles depend only on its direction.
                System.arraycopy(v, 0, up, 0, 3);
                break;
            default:
                // The up direction turns against the device's rotation: d(up)/dt = up x omega.
                if (lastTimestamp != 0) {
                    // Nanoseconds to seconds: a 20,000,000 ns gap gives dt = 0.02.
                    float dt = (event.timestamp - lastTimestamp) * 1e-9f;
                    float x = up[0], y = up[1], z = up[2];
                    // One Euler step from the copies made above, so all three components use the
                    // old values. With up (0,1,0), a rate of 1 rad/s about x and dt 0.02, up
                    // becomes (0,1,-0.02).
                    up[0] += (y * v[2] - z * v[1]) * dt;
                    up[1] += (z * v[0] - x * v[2]) * dt;
                    up[2] += (x * v[1] - y * v[0]) * dt;
                }
                lastTimestamp = event.timestamp;
                break;
        }
        // The centre is taken after this reading is applied, so after a reset the zero is the new
        // position.
        if (recentre) {
            originX = tiltX();
            originY = tiltY();
            recentre = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
