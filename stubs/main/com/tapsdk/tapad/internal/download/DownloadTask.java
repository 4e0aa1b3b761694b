// Stand-in for the download core's task: downloads one URL over HTTP to a file on its own thread,
// resuming from the partial file a cancel left, and tells its listeners on the main thread.
package com.tapsdk.tapad.internal.download;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.m.i.SpeedDownloadListener;
import com.tapsdk.tapad.internal.download.m.i.g.ListenerAssist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class DownloadTask {
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger();
    private static final long PROGRESS_INTERVAL_NANOS = 200_000_000L;

    private final int id = ID_GENERATOR.incrementAndGet();
    private final String url;
    private final File file;
    private final File part;
    private final Object tag;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile SpeedDownloadListener[] listeners = new SpeedDownloadListener[0];
    private volatile BreakpointInfo info;
    // Each start is a new run; a cancel moves on to the next number, so the thread of the old run
    // (which may wait in a read) touches neither the file nor the listeners again.
    private int run;
    private boolean running;
    private SpeedCalculator speed;

    public DownloadTask(String url, File file, Object tag) {
        this.url = url;
        this.file = file;
        this.part = new File(file.getPath() + ".part");
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** The finished file; the bytes go to a ".part" file beside it until the end. */
    public File getFile() {
        return file;
    }

    public Object getTag() {
        return tag;
    }

    /** Length and offset, or null while the length is unknown. */
    public BreakpointInfo getInfo() {
        return info;
    }

    /** Starts the download unless it is running; the listeners replace earlier ones. */
    public synchronized void enqueue(SpeedDownloadListener... newListeners) {
        if (running) {
            return;
        }
        running = true;
        listeners = newListeners;
        speed = new SpeedCalculator();
        int current = ++run;
        post(l -> l.taskStart(this));
        new Thread(() -> download(current, speed), "download-" + id).start();
    }

    /** Stops a running download at once: it ends CANCELED and its partial file stays for a resume. */
    public synchronized void cancel() {
        if (running) {
            run++;
            end(EndCause.CANCELED, null, speed);
        }
    }

    /** Stops the download without telling the listeners and removes its files. */
    public synchronized void delete() {
        listeners = new SpeedDownloadListener[0];
        cancel();
        part.delete();
        file.delete();
    }

    private void download(int current, SpeedCalculator speed) {
        try {
            long offset;
            synchronized (this) {
                offset = part.length();
            }
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(15_000);
            http.setReadTimeout(15_000);
            if (offset > 0) {
                http.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            Map<String, List<String>> requestHeaders = http.getRequestProperties();
            int code = http.getResponseCode();
            Map<String, List<String>> responseHeaders = http.getHeaderFields();
            post(current, l -> l.connected(this, 0, code, requestHeaders));
            post(current, l -> l.headersReceived(this, 0, responseHeaders));
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                offset = 0;
            }
            long length = http.getContentLengthLong();
            BreakpointInfo progress = new BreakpointInfo(length < 0 ? 0 : offset + length, offset);
            info = length < 0 ? null : progress;
            boolean fromBreakpoint = offset > 0;
            post(current, l -> l.infoReady(this, progress, fromBreakpoint, new ListenerAssist.Model()));
            OutputStream out;
            synchronized (this) {
                if (current != run) {
                    return;
                }
                part.getParentFile().mkdirs();
                out = new FileOutputStream(part, fromBreakpoint);
            }
            try (InputStream in = http.getInputStream(); OutputStream closing = out) {
                byte[] buffer = new byte[8192];
                long lastPost = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    synchronized (this) {
                        if (current != run) {
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                    progress.add(n);
                    speed.add(n);
                    if (System.nanoTime() - lastPost >= PROGRESS_INTERVAL_NANOS) {
                        lastPost = System.nanoTime();
                        postProgress(current, progress.getTotalOffset(), speed);
                    }
                }
            }
            if (length >= 0 && progress.getTotalOffset() != progress.getTotalLength()) {
                throw new IOException("got " + progress.getTotalOffset() + " of " + progress.getTotalLength() + " bytes");
            }
            synchronized (this) {
                if (current != run) {
                    return;
                }
                postProgress(current, progress.getTotalOffset(), speed);
                if (file.exists() && !file.delete() || !part.renameTo(file)) {
                    throw new IOException("cannot move the download to " + file);
                }
                post(l -> l.blockEnd(this, 0, new BlockInfo(), speed));
                end(EndCause.COMPLETED, null, speed);
            }
        } catch (Exception e) {
            synchronized (this) {
                if (current == run) {
                    end(EndCause.ERROR, e, speed);
                }
            }
        }
    }

    private void end(EndCause cause, Exception realCause, SpeedCalculator speed) {
        running = false;
        post(l -> l.taskEnd(this, cause, realCause, speed));
    }

    private void postProgress(int current, long offset, SpeedCalculator speed) {
        post(current, l -> {
            l.progressBlock(this, 0, offset, speed);
            l.progress(this, offset, speed);
        });
    }

    private synchronized void post(int current, Consumer<SpeedDownloadListener> call) {
        if (current == run) {
            post(call);
        }
    }

    private void post(Consumer<SpeedDownloadListener> call) {
        mainHandler.post(() -> {
            for (SpeedDownloadListener listener : listeners) {
                call.accept(listener);
            }
        });
    }
}
