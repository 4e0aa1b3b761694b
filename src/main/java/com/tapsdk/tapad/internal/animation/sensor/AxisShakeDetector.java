package com.tapsdk.tapad.internal.animation.sensor;

import com.tapsdk.tapad.internal.animation.ShakeDetector;

/**
 * Met when, on an enabled axis with a threshold above 0, the change from the reference measured
 * for that axis reaches the threshold.
 */
public abstract class AxisShakeDetector extends ShakeDetector {
    private final boolean[] enabled = new boolean[3];
    private final float[] thresholds = new float[3];

    public void configure(boolean xEnable, boolean yEnable, boolean zEnable, float xThreshold, float yThreshold, float zThreshold) {
        enabled[0] = xEnable;
        enabled[1] = yEnable;
        enabled[2] = zEnable;
        thresholds[0] = xThreshold;
        thresholds[1] = yThreshold;
        thresholds[2] = zThreshold;
    }

    @Override
    protected boolean isMet(float[] reference, float[] values) {
        for (int axis = 0; axis < 3; axis++) {
            if (enabled[axis] && thresholds[axis] > 0 && Math.abs(change(reference, values, axis)) >= thresholds[axis]) {
                return true;
            }
        }
        return false;
    }

    /** The change on one axis (0 x, 1 y, 2 z) from the reference to the current sample. */
    protected abstract double change(float[] reference, float[] values, int axis);
}
