// Stand-in for Bugly's log (com.tencent.bugly.crashreport.BuglyLog): entries go to the log under
// the tag "BuglyLog", prefixed by their own tag.
package com.tencent.bugly.crashreport;

import android.util.Log;

public final class BuglyLog {
    private BuglyLog() {
    }

    public static void e(String tag, String content) {
        Log.e("BuglyLog", tag + ": " + content);
    }
}
