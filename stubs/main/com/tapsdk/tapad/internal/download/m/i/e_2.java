// Stand-in for the download core's listener with speed (obfuscated name m.i.e_2). A task calls
// these on the main thread; each does nothing unless a listener overrides it.
package com.tapsdk.tapad.internal.download.m.i;

import com.tapsdk.tapad.internal.download.core.breakpoint.a_2;
import com.tapsdk.tapad.internal.download.core.breakpoint.c_2;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.f_2;
import com.tapsdk.tapad.internal.download.k;

import java.util.List;
import java.util.Map;

public abstract class e_2 {
    /** The task started. */
    public void a(f_2 task) {
    }

    /** The server answered the request. */
    public void a(f_2 task, int blockIndex, int responseCode, Map<String, List<String>> requestHeaderFields) {
    }

    /** The response headers arrived. */
    public void a(f_2 task, int blockIndex, Map<String, List<String>> responseHeaderFields) {
    }

    /** The total length and the offset to resume from are known. */
    public void a(f_2 task, c_2 info, boolean fromBreakpoint, com.tapsdk.tapad.internal.download.m.i.g.c_2.b_2 model) {
    }

    /** Progress of one block. */
    public void a(f_2 task, int blockIndex, long currentOffset, k speed) {
    }

    /** Progress of the whole task. */
    public void a(f_2 task, long currentOffset, k speed) {
    }

    /** A block ended. */
    public void a(f_2 task, int blockIndex, a_2 block, k speed) {
    }

    /** The task ended; realCause is set on ERROR. */
    public void a(f_2 task, EndCause cause, Exception realCause, k speed) {
    }
}
