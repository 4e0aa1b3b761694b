// Stand-in for the download core's breakpoint info: the total length of a download and how much of
// it is on disk.
package com.tapsdk.tapad.internal.download.core.breakpoint;

public class BreakpointInfo {
    private final long totalLength;
    private volatile long totalOffset;

    public BreakpointInfo(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    /** In bytes. */
    public long getTotalLength() {
        return totalLength;
    }

    /** Bytes on disk so far. */
    public long getTotalOffset() {
        return totalOffset;
    }

    public void add(long bytes) {
        totalOffset += bytes;
    }
}
