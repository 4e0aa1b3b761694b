// Stand-in for the download core's listener with speed. A task calls these on the main thread; each
// does nothing unless a listener overrides it.
package com.tapsdk.tapad.internal.download.m.i;

import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.m.i.g.ListenerAssist;

import java.util.List;
import java.util.Map;

public abstract class SpeedDownloadListener {
    public void taskStart(DownloadTask task) {
    }

    /** The server answered the request. */
    public void connected(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> requestHeaderFields) {
    }

    public void headersReceived(DownloadTask task, int blockIndex, Map<String, List<String>> responseHeaderFields) {
    }

    /** The total length and the offset to resume from are known. */
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, ListenerAssist.Model model) {
    }

    public void progressBlock(DownloadTask task, int blockIndex, long currentOffset, SpeedCalculator speed) {
    }

    public void progress(DownloadTask task, long currentOffset, SpeedCalculator speed) {
    }

    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo block, SpeedCalculator speed) {
    }

    /** The task ended; realCause is set on ERROR. */
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator speed) {
    }
}
