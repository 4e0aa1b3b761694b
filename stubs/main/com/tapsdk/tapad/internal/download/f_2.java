// Stand-in for the download core's task (obfuscated name f_2): downloads one URL over HTTP to a
// file on its own thread, resuming from the partial file a cancel left, and tells its listeners
// on the main thread.
package com.tapsdk.tapad.internal.download;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.download.core.breakpoint.a_2;
import com.tapsdk.tapad.internal.download.core.breakpoint.c_2;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.m.i.e_2;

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

public class f_2 {
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger();
    private static final long PROGRESS_INTERVAL_NANOS = 200_000_000L;

    private final int id = ID_GENERATOR.incrementAndGet();
    private final String url;
    private final File file;
    private final File part;
    private final Object tag;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile e_2[] listeners = new e_2[0];
    private volatile c_2 info;
    // Each start is a new run; a cancel moves on to the next number, so the thread of the old run
    // (which may wait in a read) touches neither the file nor the listeners again.
    private int run;
    private boolean running;
    private k speed;

    public f_2(String url, File file, Object tag) {
        this.url = url;
        this.file = file;
        this.part = new File(file.getPath() + ".part");
        this.tag = tag;
    }

    /** Task id. */
    public int b() {
        return id;
    }

    /** The URL downloaded. */
    public String e() {
        return url;
    }

    /** The finished file; the bytes go to a ".part" file beside it until the end. */
    public File h() {
        return file;
    }

    /** The tag it was made with. */
    public Object w() {
        return tag;
    }

    /** Length and offset, or null while the length is unknown. */
    public c_2 l() {
        return info;
    }

    /** Starts the download unless it is running; the listeners replace earlier ones. */
    public synchronized void enqueue(e_2... newListeners) {
        if (running) {
            return;
        }
        running = true;
        listeners = newListeners;
        speed = new k();
        int current = ++run;
        post(l -> l.a(this));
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
        listeners = new e_2[0];
        cancel();
        part.delete();
        file.delete();
    }

    private void download(int current, k speed) {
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
            post(current, l -> l.a(this, 0, code, requestHeaders));
            post(current, l -> l.a(this, 0, responseHeaders));
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                offset = 0;
            }
            long length = http.getContentLengthLong();
            c_2 progress = new c_2(length < 0 ? 0 : offset + length, offset);
            info = length < 0 ? null : progress;
            boolean fromBreakpoint = offset > 0;
            post(current, l -> l.a(this, progress, fromBreakpoint, new com.tapsdk.tapad.internal.download.m.i.g.c_2.b_2()));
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
                        postProgress(current, progress.i(), speed);
                    }
                }
            }
            if (length >= 0 && progress.i() != progress.h()) {
                throw new IOException("got " + progress.i() + " of " + progress.h() + " bytes");
            }
            synchronized (this) {
                if (current != run) {
                    return;
                }
                postProgress(current, progress.i(), speed);
                if (file.exists() && !file.delete() || !part.renameTo(file)) {
                    throw new IOException("cannot move the download to " + file);
                }
                post(l -> l.a(this, 0, new a_2(), speed));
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

    private void end(EndCause cause, Exception realCause, k speed) {
        running = false;
        post(l -> l.a(this, cause, realCause, speed));
    }

    private void postProgress(int current, long offset, k speed) {
        post(current, l -> {
            l.a(this, 0, offset, speed);
            l.a(this, offset, speed);
        });
    }

    private synchronized void post(int current, Consumer<e_2> call) {
        if (current == run) {
            post(call);
        }
    }

    private void post(Consumer<e_2> call) {
        mainHandler.post(() -> {
            for (e_2 listener : listeners) {
                call.accept(listener);
            }
        });
    }
}
