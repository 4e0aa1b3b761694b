// Stand-in for the download core's breakpoint info (obfuscated name core.breakpoint.c_2): the
// total length of a download and how much of it is on disk.
package com.tapsdk.tapad.internal.download.core.breakpoint;

public class c_2 {
    private final long totalLength;
    private volatile long totalOffset;

    public c_2(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    /** Total length in bytes. */
    public long h() {
        return totalLength;
    }

    /** Bytes on disk so far. */
    public long i() {
        return totalOffset;
    }

    public void add(long bytes) {
        totalOffset += bytes;
    }
}
