package com.tapsdk.tapad.internal.animation.sensor;

/**
 * Met when, on an enabled axis with a threshold above 0, the device has turned about that axis by
 * at least the threshold (degrees). The turn is read from the direction of gravity: about x from
 * (y, z), about y from (x, z), about z from (x, y).
 */
public class DegreeShakeDetector extends AxisShakeDetector {

    @Override
    protected double change(float[] from, float[] to, int axis) {
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        double degrees = Math.toDegrees(Math.atan2(to[a], to[b]) - Math.atan2(from[a], from[b]));
        return (degrees + 540) % 360 - 180;
    }
}
