package com.tapsdk.tapad.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad SDK's settings, by key, as the ad service hands them over with put. A key that is not
 * set, or holds a value of another type, reads as the default.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public static void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * The image behind the full-screen interstitial layouts, or null.
     */
    public String getBackgroundImageUrl() {
        return get("interstitial_background_image_url", String.class, null);
    }
}
