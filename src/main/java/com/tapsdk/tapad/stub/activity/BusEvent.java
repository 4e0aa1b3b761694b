package com.tapsdk.tapad.stub.activity;

import java.util.Map;

/**
 * An event on RxBus for the ad screens. With a "track_id" entry it finishes the screen showing the
 * ad of that track id.
 */
public class BusEvent {
    private final Map<String, Object> data;

    public BusEvent(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
