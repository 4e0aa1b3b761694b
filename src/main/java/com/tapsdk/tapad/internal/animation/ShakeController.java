package com.tapsdk.tapad.internal.animation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer while detectors are started. The device counts as shaken when the
 * conditions of all started detectors hold on the same sample: the listener then gets a click of
 * type CLICK_TYPE_SHAKE and the detectors start again from the next sample.
 */
public class ShakeController implements SensorEventListener {
    public static final int CLICK_TYPE_SHAKE = 2;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final ShakeListener listener;
    private final List<ShakeDetector> detectors = new ArrayList<>();

    private ShakeController(Context context, ShakeListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
    }

    /**
     * Tells the listener at once (onDisabled) when the device has no accelerometer.
     */
    public static ShakeController create(Context context, ShakeListener listener) {
        ShakeController controller = new ShakeController(context, listener);
        if (controller.accelerometer == null) {
            listener.onDisabled();
        }
        return controller;
    }

    public void start(ShakeDetector detector) {
        if (accelerometer == null || detector == null || detectors.contains(detector)) {
            return;
        }
        detector.reset();
        detectors.add(detector);
        if (detectors.size() == 1) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (!detectors.isEmpty()) {
            sensorManager.unregisterListener(this);
            detectors.clear();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean shaken = !detectors.isEmpty();
        for (ShakeDetector detector : detectors) {
            shaken &= detector.onSample(event.values);
        }
        if (shaken) {
            for (ShakeDetector detector : detectors) {
                detector.reset();
            }
            listener.onShake(CLICK_TYPE_SHAKE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
