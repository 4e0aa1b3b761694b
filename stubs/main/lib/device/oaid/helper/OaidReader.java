// Stand-in for the OAID device service's reader (lib.device.oaid.helper): the same device gives
// the same id.
package lib.device.oaid.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class OaidReader {
    private OaidReader() {
    }

    public static String getOaid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = Build.MANUFACTURER + "/" + Build.MODEL + "/" + androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
