// Stand-in for the support library's NotificationCompat (obfuscated name android.support.v4.app.f0):
// its builder e_2 and its decorated custom view style g_2, handing on to android.app.Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

public class f0 {

    /** The builder; each setter hands on to Notification.Builder. */
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** Content intent. */
        public e_2 A(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Content text. */
        public e_2 B(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content title. */
        public e_2 C(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Custom content view. */
        public e_2 E(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        /** Defaults (sound, vibration, lights flags). */
        public e_2 G(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Delete intent, sent when the user dismisses the notification. */
        public e_2 H(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** Large icon. */
        public e_2 O(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Ongoing. */
        public e_2 S(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Only alert once. */
        public e_2 T(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** Priority. */
        public e_2 U(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Progress: maximum, current, indeterminate. */
        public e_2 V(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** Show the time. */
        public e_2 Z(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** Small icon. */
        public e_2 a0(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Style. */
        public e_2 f0(g_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Time shown. */
        public e_2 n0(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Cancel when tapped. */
        public e_2 s(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Sub text, shown in the header beside the app name. */
        public e_2 z(CharSequence info) {
            builder.setSubText(info);
            return this;
        }

        /** Builds the notification. */
        public Notification g() {
            return builder.build();
        }
    }

    /** The decorated custom view style: system header around the custom content view. */
    public static class g_2 {
        final Notification.Style style = new Notification.DecoratedCustomViewStyle();
    }
}
