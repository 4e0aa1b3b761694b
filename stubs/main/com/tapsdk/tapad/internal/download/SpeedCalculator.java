// Stand-in for the download core's speed calculator: the speed of a running download since it
// (re)started, in bytes per second and as text.
package com.tapsdk.tapad.internal.download;

import java.util.Locale;

public class SpeedCalculator {
    private final long startNanos = System.nanoTime();
    private long bytes;

    synchronized void add(long count) {
        bytes += count;
    }

    public synchronized long getBytesPerSecond() {
        long millis = Math.max((System.nanoTime() - startNanos) / 1_000_000L, 1L);
        return bytes * 1000L / millis;
    }

    /** The speed as text, e.g. "1.5 MB/s". */
    public String getSpeedText() {
        long speed = getBytesPerSecond();
        if (speed < 1024) {
            return speed + " B/s";
        }
        if (speed < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", speed / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB/s", speed / (1024.0 * 1024.0));
    }
}
