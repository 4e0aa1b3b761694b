package com.tapsdk.tapad.internal.animation.sensor;

import com.tapsdk.tapad.internal.animation.ShakeDetector;

/**
 * Met when, on an enabled axis with a threshold above 0, the acceleration has changed from the
 * reference by at least that threshold (m/s²).
 */
public class SpeedShakeDetector extends ShakeDetector {
    private final boolean[] enabled = new boolean[3];
    private final float[] thresholds = new float[3];

    public void configure(boolean xEnable, boolean yEnable, boolean zEnable, float xSpeed, float ySpeed, float zSpeed) {
        enabled[0] = xEnable;
        enabled[1] = yEnable;
        enabled[2] = zEnable;
        thresholds[0] = xSpeed;
        thresholds[1] = ySpeed;
        thresholds[2] = zSpeed;
    }

    @Override
    protected boolean isMet(float[] reference, float[] values) {
        for (int i = 0; i < 3; i++) {
            if (enabled[i] && thresholds[i] > 0 && Math.abs(values[i] - reference[i]) >= thresholds[i]) {
                return true;
            }
        }
        return false;
    }
}
