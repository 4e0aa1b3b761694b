package com.tapsdk.tapad.internal.animation;

/**
 * One condition of a shake, judged on accelerometer samples (m/s² along x, y, z) against the
 * first sample since the last reset.
 */
public abstract class ShakeDetector {
    private float[] reference;

    boolean onSample(float[] values) {
        if (reference == null) {
            reference = values.clone();
            return false;
        }
        return isMet(reference, values);
    }

    void reset() {
        reference = null;
    }

    protected abstract boolean isMet(float[] reference, float[] values);
}
