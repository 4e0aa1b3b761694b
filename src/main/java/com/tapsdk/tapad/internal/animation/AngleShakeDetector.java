package com.tapsdk.tapad.internal.animation;

/**
 * Met when the device has turned by at least the angle (degrees, 30 unless set): the angle between
 * the reference and the current acceleration vectors.
 */
public class AngleShakeDetector extends ShakeDetector {
    private float angle = 30f;

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected boolean isMet(float[] reference, float[] values) {
        double dot = 0, a = 0, b = 0;
        for (int i = 0; i < 3; i++) {
            dot += reference[i] * values[i];
            a += reference[i] * reference[i];
            b += values[i] * values[i];
        }
        if (a == 0 || b == 0) {
            return false;
        }
        double cos = Math.max(-1, Math.min(1, dot / Math.sqrt(a * b)));
        return Math.toDegrees(Math.acos(cos)) >= angle;
    }
}
