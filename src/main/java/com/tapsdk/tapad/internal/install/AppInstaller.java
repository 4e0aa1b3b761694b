/*
 * The APK's bytes go into a new full-install session. A receiver is then registered for an action
 * unique to that session, and the session is committed with a PendingIntent that broadcasts to it.
 * A status asking for the user's confirmation starts the system's confirm screen, and the receiver
 * keeps waiting. A final status unregisters the receiver and reports once whether it was a
 * success. An I/O or runtime failure before the commit reports false at once.
 */
package com.tapsdk.tapad.internal.install;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK through a PackageInstaller session: the system asks the user to confirm, then
 * the callback hears whether the app was installed.
 */
public class AppInstaller {

    public interface Callback {
        void onResult(boolean result);
    }

    private static final String ACTION_INSTALL_STATUS = "com.tapsdk.tapad.action.INSTALL_STATUS.";

    public static void install(Context context, File apk, final Callback callback) {
        final Context app = context.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // Appending the session id keeps two installs in flight from hearing each other's
                // status.
                String action = ACTION_INSTALL_STATUS + sessionId;
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        // This status is not final, so the receiver stays registered for the
                        // result that follows the user's choice.
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                            app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        }
                        app.unregisterReceiver(this);
                        callback.onResult(status == PackageInstaller.STATUS_SUCCESS);
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(receiver, new IntentFilter(action));
                }
                Intent status = new Intent(action).setPackage(app.getPackageName());
                // From Android 12 a PendingIntent must state its mutability; it is mutable so the
                // installer can add its status extras to the broadcast.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct.
                session.commit(PendingIntent.getBroadcast(app, sessionId, status, flags).getIntentSender());
                TapADLogger.d("AppInstaller session " + sessionId + " committed for " + apk);
            }
        } catch (IOException | RuntimeException e) {
            TapADLogger.e("AppInstaller failed for " + apk + ": " + e);
            callback.onResult(false);
        }
    }
}
