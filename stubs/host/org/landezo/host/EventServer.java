// Stand-in for the event server that TapEventQueue uploads to: an HTTP server on this machine
// (loopback, port 0) that takes each POSTed batch (a JSON array of events) and keeps its events.
// Point the queue at it with System.setProperty(TapEventQueue.URL_PROPERTY, server.url()).
package org.landezo.host;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventServer implements AutoCloseable {

    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    private EventServer(HttpServer server) {
        this.server = server;
    }

    public static EventServer start() throws IOException {
        EventServer eventServer =
                new EventServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        eventServer.server.createContext("/events", exchange -> {
            int status;
            try (InputStream in = exchange.getRequestBody()) {
                JSONArray batch = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                eventServer.receive(batch);
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        eventServer.server.start();
        return eventServer;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/events";
    }

    private synchronized void receive(JSONArray batch) throws JSONException {
        for (int i = 0; i < batch.length(); i++) {
            events.add(batch.getJSONObject(i));
        }
        notifyAll();
    }

    /** Every event received so far, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Waits up to timeoutMillis for an event with this "name"; null if none came. */
    public synchronized JSONObject awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (JSONObject event : events) {
                if (name.equals(event.optString("name"))) {
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
