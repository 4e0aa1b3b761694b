package com.tapsdk.tapad.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the callbacks of ads being shown, by id, so a screen started by an intent finds its
 * callback from the intent's "c_id" extra.
 */
public class CallbackRegistry {

    public interface AdCallback {
        void onAdShow();

        /**
         * The ad was on screen long enough to count as seen.
         */
        void onAdValidShow();

        void onAdClose();

        void onError(Exception e);
    }

    private static final Map<Integer, AdCallback> callbacks = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * Returns the new callback's id.
     */
    public static int register(AdCallback callback) {
        int id = lastId.incrementAndGet();
        callbacks.put(id, callback);
        return id;
    }

    public static AdCallback get(int id) {
        return callbacks.get(id);
    }
}
