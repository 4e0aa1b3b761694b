package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests monitor URLs (HTTP GET, in order, off the calling thread). In each URL every key of the
 * macros map is replaced by its value; the headers go with every request. A failed request is
 * logged and not repeated.
 */
public class TapADTrackerManager {
    public static final int VIEW_CLICK_TYPE = 3;
    private static final TapADTrackerManager INSTANCE = new TapADTrackerManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tapad-tracker");
        thread.setDaemon(true);
        return thread;
    });

    public static TapADTrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * A click on the ad's view, reported with the interaction info that handles it: the click type
     * is VIEW_CLICK_TYPE and the interaction's type fills __INTERACTION_TYPE__.
     */
    public void track(List<String> urls, InteractionInfo interactionInfo, Map<String, String> headers) {
        Map<String, String> macros = new HashMap<>();
        macros.put("__CLICK_TYPE__", String.valueOf(VIEW_CLICK_TYPE));
        if (interactionInfo != null) {
            macros.put("__INTERACTION_TYPE__", String.valueOf(interactionInfo.interactionType));
        }
        track(urls, macros, headers);
    }

    public void track(List<String> urls, Map<String, String> macros, Map<String, String> headers) {
        if (urls == null) {
            return;
        }
        for (String template : urls) {
            String url = template;
            if (macros != null) {
                for (Map.Entry<String, String> macro : macros.entrySet()) {
                    url = url.replace(macro.getKey(), macro.getValue());
                }
            }
            String target = url;
            Map<String, String> requestHeaders = headers == null ? Collections.emptyMap() : headers;
            executor.execute(() -> request(target, requestHeaders));
        }
    }

    private void request(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            TapADLogger.d("monitor " + url + " -> " + code);
        } catch (Exception e) {
            TapADLogger.e("monitor " + url + " failed: " + e);
        }
    }
}
