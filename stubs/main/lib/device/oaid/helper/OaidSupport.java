// Stand-in for the OAID device service's support check (lib.device.oaid.helper).
package lib.device.oaid.helper;

import android.content.Context;
import android.os.Build;

public final class OaidSupport {
    private OaidSupport() {
    }

    /** The device service gives an OAID from Android 10 on. */
    public static boolean isSupported(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
