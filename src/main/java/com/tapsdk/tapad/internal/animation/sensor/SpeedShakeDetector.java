package com.tapsdk.tapad.internal.animation.sensor;

/**
 * Met when, on an enabled axis with a threshold above 0, the acceleration has changed from the
 * reference by at least that threshold (m/s²).
 */
public class SpeedShakeDetector extends AxisShakeDetector {

    @Override
    protected double change(float[] reference, float[] values, int axis) {
        return values[axis] - reference[axis];
    }
}
