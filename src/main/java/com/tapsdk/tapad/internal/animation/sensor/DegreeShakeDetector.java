package com.tapsdk.tapad.internal.animation.sensor;

import com.tapsdk.tapad.internal.animation.ShakeDetector;

/**
 * Met when, on an enabled axis with a threshold above 0, the device has turned about that axis by
 * at least the threshold (degrees). The turn is read from the direction of gravity: about x from
 * (y, z), about y from (x, z), about z from (x, y).
 */
public class DegreeShakeDetector extends ShakeDetector {
    private final boolean[] enabled = new boolean[3];
    private final float[] thresholds = new float[3];

    public void configure(boolean xEnable, boolean yEnable, boolean zEnable, float xDegree, float yDegree, float zDegree) {
        enabled[0] = xEnable;
        enabled[1] = yEnable;
        enabled[2] = zEnable;
        thresholds[0] = xDegree;
        thresholds[1] = yDegree;
        thresholds[2] = zDegree;
    }

    @Override
    protected boolean isMet(float[] reference, float[] values) {
        for (int axis = 0; axis < 3; axis++) {
            if (enabled[axis] && thresholds[axis] > 0 && Math.abs(turn(reference, values, axis)) >= thresholds[axis]) {
                return true;
            }
        }
        return false;
    }

    private static double turn(float[] from, float[] to, int axis) {
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        double degrees = Math.toDegrees(Math.atan2(to[a], to[b]) - Math.atan2(from[a], from[b]));
        return (degrees + 540) % 360 - 180;
    }
}
