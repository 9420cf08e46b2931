/*
 * Registered as an accelerometer listener, it turns each sample into a g-force magnitude and drops
 * weak samples. A strong sample counts as a shake only if the last counted shake is at least 500
 * ms old. The count and timestamp live in the instance, and with no listener set every sample is
 * ignored.
 */
package com.zoho.creator.ui.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener when the device is shaken: an acceleration above 2.7 g, at most one per half
 * second; the count grows with each shake until the device rests for three seconds.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener listener;
    private long shakeTimestamp;
    private int shakeCount;

    public interface OnShakeListener {
        void onShake(int count);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Magnitude over the three axes with gravity included, so a device at rest reads about 1
        // g. Values (0, 9.81, 25) m/s² give about 2.74 g, just over the threshold.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = System.currentTimeMillis();
        // A strong sample within 500 ms of the last counted shake belongs to that shake: it is
        // ignored and the timestamp does not move.
        if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
            return;
        }
        // More than 3 s since the last counted shake starts a new series: shakes at 0, 800 and
        // 4000 ms report counts 1, 2 and 1. The very first shake also resets, since the timestamp
        // starts at 0.
        if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
            shakeCount = 0;
        }
        shakeTimestamp = now;
        shakeCount++;
        listener.onShake(shakeCount);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
