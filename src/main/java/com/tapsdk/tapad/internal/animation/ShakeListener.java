package com.tapsdk.tapad.internal.animation;

public interface ShakeListener {
    /**
     * The device cannot sense a shake (it has no accelerometer).
     */
    void onDisabled();

    void onShake(int clickType);
}
