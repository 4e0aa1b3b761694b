/*
 * Shows the progress of one ad's APK download in a system notification, then turns that
 * notification into an install, open or retry entry point when the download ends. The download
 * engine drives it through taskStart, infoReady, progress and taskEnd. Each step rewrites one
 * NotificationCompat builder, either through a custom RemoteViews layout or through the builder's
 * standard title, text and progress fields, and that choice is made once in the constructor.
 * initNotification has to run before any callback, because it alone creates the builder, the
 * manager and the layout they all use. A static map from package name to notification id, shared
 * by every instance, records which listener owns a package's notification, and every post checks
 * it so a replaced or cancelled listener stops posting.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.m.i.SpeedDownloadListener;
import com.tapsdk.tapad.internal.install.AppInstaller;
import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.internal.utils.RomUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationDownloadListener extends SpeedDownloadListener {

    private final Context mContext;
    public static final String CHANNEL_ID = "TapAdNotificationChannelID";
    private final AdInfo mAd;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    /**
     * Volatile flag that progress and taskEnd check, so a listener whose taskStart callback never
     * arrived still gets an id and a first notification on its first progress or end event.
     */
    private volatile boolean isStart = false;
    /**
     * Divisor applied to lengths and offsets before they reach the int-based progress bar; it
     * stays 1 unless infoReady sees a total length above Integer.MAX_VALUE.
     */
    private int progressScale = 1;
    /**
     * Stays 0 until taskStart draws an id. Generated ids start at 1, so 0 is never a value in
     * taskMap: every containsValue check fails before taskStart, and showFailure does nothing.
     */
    private int notifyId = 0;
    // key: apk packageName , value: notificationId;
    private static final ConcurrentHashMap<String, Integer> taskMap = new ConcurrentHashMap<>();
    /**
     * addAndGet(1) hands out 1, 2, 3 and so on across the process. Each id is also the request
     * code of this notification's PendingIntents.
     */
    private static final AtomicInteger sIdGenerator = new AtomicInteger(0);
    /**
     * Holds isRequiresCustomView's result, not an SDK comparison: true selects the RemoteViews
     * layout and false the builder's standard fields, fixed for the listener's lifetime.
     */
    private final boolean isAboveAndroidN;

    public NotificationDownloadListener(Context mContext, @NonNull AdInfo ad) {
        // Keeps the application context, which outlives any activity passed in, for building
        // notifications and PendingIntents later.
        this.mContext = mContext.getApplicationContext();
        this.mAd = ad;
        this.isAboveAndroidN = isRequiresCustomView();
    }

    // decides whether the custom RemoteViews layout is used
    private boolean isRequiresCustomView() {
        // On Android 8.1 the answer is false only when RomUtils reports custom views broken there;
        // in every other case RomUtils.isCustomViewUnsupported alone decides.
        if (RomUtils.isCustomViewBrokenOnOreoMr1() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return false;
        }
        return !RomUtils.isCustomViewUnsupported();
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        isStart = true;
        int iconId = AppIconUtils.getAppIconResId(mContext);
        // A resolved icon id of 0 or below means the host app's icon wasn't found, so the bundled
        // icon is used instead.
        if (iconId <= 0) {
            iconId = R.drawable.tapad_temp_icon;
        }

        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT makes a
        // PendingIntent with a reused request code take the new extras.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        }

        if (!isAboveAndroidN) {
            // Standard layout only: the notification is ongoing with an indeterminate bar until
            // infoReady or progress supplies real numbers.
            mBuilder.setOngoing(true)
                    .setProgress(0, 0, true);
        }
        mBuilder.setSmallIcon(iconId)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        // If an earlier download of this package still owns a notification, that notification is
        // cancelled and its entry removed before a new id is registered, so each package shows one
        // notification.
        Integer oldTaskId = taskMap.get(mAd.appInfo.packageName);
        if (oldTaskId != null) {
            TapADLogger.d("NotificationActivity find ad oldTaskId = " + oldTaskId);
            notificationManager.cancel(oldTaskId);
            taskMap.remove(mAd.appInfo.packageName);
        }
        // Registering the new id at once lets the post at the end of this method, and later
        // updates, pass their containsValue checks.
        this.notifyId = sIdGenerator.addAndGet(1);
        taskMap.put(mAd.appInfo.packageName, notifyId);

        // Pause and delete controls appear only when the config value download_cancelable_switch
        // equals CancelableSwitch.ON; a missing value reads as -1.
        boolean isShowPauseButton = ConfigManager.get(
                "download_cancelable_switch", Integer.class, -1).intValue() == Constants.CancelableSwitch.ON;
        if (isShowPauseButton) {
            // Fires when the user dismisses the notification and hands the task tag and id to
            // ApkNotificationReceiver.
            Intent deleteIntent = new Intent(mContext, ApkNotificationReceiver.class);
            deleteIntent.setAction("notificaton_delete");
            deleteIntent.putExtra("download_task_tag", (String) task.getTag());
            deleteIntent.putExtra("download_task_id", task.getId());
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    notifyId,
                    deleteIntent,
                    flags);
            mBuilder.setDeleteIntent(deletePendingIntent);
            if (isAboveAndroidN) {
                Intent pauseIntent = new Intent(mContext, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                // Shares request code notifyId and receiver class with the delete broadcast but
                // has a different action, so the two stay separate PendingIntents instead of one
                // overwriting the other.
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        notifyId,
                        pauseIntent,
                        flags);
                // Custom layout while downloading: pause is shown and resume hidden;
                // updateDownloadSuccessState swaps them at the end.
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.interactionPauseButton, pausePendingIntent);
            } else {
                // The standard layout has no button, so a tap on the notification body sends the
                // pause broadcast.
                Intent pauseIntent = new Intent(mContext, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        notifyId,
                        pauseIntent,
                        flags);
                mBuilder.setContentIntent(pausePendingIntent); // 旧机型走这套通知栏左对齐流程
            }
        } else if (isAboveAndroidN) {
            // With the switch off, both buttons are removed from the custom layout.
            remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
            remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
        }

        TapADLogger.d("NotificationActivity taskStart id = " + notifyId + " apk = " + mAd.appInfo.packageName);
        // Built before the icon loads. The assignment replaces every flag the builder set with
        // FLAG_NO_CLEAR alone, which keeps clear-all from removing it.
        final Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Glide's submit().get() blocks, so the load runs on the IO scheduler and the result is
        // applied on the main thread. Failures go to the empty error consumer, leaving the
        // notification without the ad icon.
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) {
                try {
                    Bitmap bitmap = Glide.with(mContext)
                            .asBitmap()
                            .load(mAd.appInfo.appIconImage.imageUrl)
                            .submit()
                            .get();
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The icon enters the custom layout only when the layout is in use and
                            // the device runs Android 7.0 or later; otherwise it becomes the
                            // builder's large icon.
                            if (isAboveAndroidN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                remoteViews.setImageViewBitmap(R.id.tv_icon, bitmap);
                            } else {
                                mBuilder.setLargeIcon(bitmap);
                            }
                            // The load finishes after the immediate post below, so the repost
                            // happens only if the download wasn't replaced or cancelled in the
                            // meantime.
                            if (taskMap.containsValue(notifyId)) {
                                notificationManager.notify(notifyId, mBuilder.build());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

        // First post, made synchronously and normally before the icon arrives.
        if (taskMap.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Block-level and connection callbacks are empty; only whole-task events change the
     * notification.
     */
    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex,
                  com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo blockInfo,
                  @NonNull SpeedCalculator info) {

    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentOffset,
                  @NonNull SpeedCalculator info) {

    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator info) {
        TapADLogger.d("NotificationActivity progress " + currentOffset + " id = " + notifyId);
        if (!isStart) {
            taskStart(task);
        }

        // Missing breakpoint info counts as a total length of 1. A reported total of 0 shows no
        // percent, so neither divides by zero.
        long totalFinalLength = task.getInfo() == null ? 1 : task.getInfo().getTotalLength();
        // Clamping speed to at least 1 avoids dividing by zero when no bytes were measured.
        // Example: total 104857600, offset 52428800, speed 1048576 bytes per second gives leftTime
        // (104857600 - 52428800) / 1048576 = 50 seconds.
        long speed = Math.max(info.getBytesPerSecond(), 1L);
        int leftTime = (int) ((totalFinalLength - currentOffset) / speed);
        if (isAboveAndroidN) {
            remoteViews.setTextViewText(R.id.tv_title, mAd.materialInfo.title);
            if (totalFinalLength != 0) {
                // The same numbers give 100 * 52428800 / 104857600 = 50%.
                remoteViews.setTextViewText(R.id.tv_sub_title, (100 * currentOffset) / totalFinalLength + "%");
            }
            // Both values go through progressScale, so lengths over Integer.MAX_VALUE still fit
            // the int arguments.
            remoteViews.setProgressBar(R.id.pb_progress, (int) (totalFinalLength / progressScale), (int) (currentOffset / progressScale), false);
            remoteViews.setTextViewText(R.id.tv_content, info.getSpeedText());
            remoteViews.setTextViewText(R.id.tv_sub_content,
                    mContext.getString(R.string.tapad_download_last_duration) + " " + leftTime + mContext.getString(R.string.tapad_str_seconds));

        } else {
            mBuilder.setContentTitle(mAd.materialInfo.title);
            // 一次性设置更新进度
            mBuilder.setProgress((int) (totalFinalLength / progressScale), (int) (currentOffset / progressScale), false);
            if (totalFinalLength != 0) {
                mBuilder.setContentInfo((100 * currentOffset / totalFinalLength) + "%");
            }
            mBuilder.setContentText(mContext.getString(R.string.tapad_download_last_duration) + " " + leftTime + mContext.getString(R.string.tapad_str_seconds));
        }
        // Rebuilt on every update, and FLAG_NO_CLEAR is reapplied because each build starts from
        // the builder's own flags.
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        if (taskMap.containsValue(notifyId)) {
            // 更新进度
            notificationManager.notify(notifyId, notification);
        }
    }

    @Override
    public void infoReady(@NonNull DownloadTask task,
                  @NonNull com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo info,
                  boolean fromBreakpoint,
                  @NonNull com.tapsdk.tapad.internal.download.m.i.g.ListenerAssist.Model callback) {
        TapADLogger.d("NotificationActivity infoReady " + info + " id = " + notifyId);
        // The progress bar takes int values, so a length above Integer.MAX_VALUE is divided by one
        // more than the whole-number quotient of length over Integer.MAX_VALUE. This divisor is never below 1
        // and is reused by every later progress update.
        if (info.getTotalLength() > Integer.MAX_VALUE) { // 长度超出 int 范围时按比例缩小进度值
            // Example: a length of 5000000000 gives 5000000000 / 2147483647 = 2, plus 1 makes 3,
            // and 5000000000 / 3 = 1666666666 fits in an int.
            progressScale = (int) (info.getTotalLength() / Integer.MAX_VALUE + 1);
            progressScale = Math.max(progressScale, 1);
        }
        // The bar is posted as indeterminate here, with scaled values; the next progress call
        // makes it determinate.
        if (!isAboveAndroidN) {
            mBuilder.setProgress((int) (info.getTotalLength() / progressScale), (int) (info.getTotalOffset() / progressScale), true);
        } else {
            remoteViews.setProgressBar(R.id.pb_progress, (int) (info.getTotalLength() / progressScale), (int) (info.getTotalOffset() / progressScale), true);
        }
        // If infoReady arrives before taskStart, notifyId is still 0 and nothing is posted.
        if (taskMap.containsValue(notifyId)) {
            notificationManager.notify(notifyId, mBuilder.build());
        }
    }

    @Override
    public void connected(@NonNull DownloadTask task, int blockIndex, int responseCode,
                  @NonNull Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void headersReceived(@NonNull DownloadTask task, int blockIndex,
                  @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause,
                  @Nullable Exception realCause, @NonNull SpeedCalculator model) {
        if (!isStart) {
            taskStart(task);
        }
        // Lazy start above guarantees notifyId is set before the end state is posted.
        TapADLogger.d("NotificationActivity taskEnd " + cause + " id = " + notifyId);
        updateDownloadSuccessState(cause, task);
    }

    /**
     * Handles success and failure alike. EndCause.COMPLETED selects the complete text, the install
     * label, the activity tap target and a tap-to-dismiss flag; any other cause selects the error
     * text, a broadcast with success -1 and a non-clearable flag. The post happens one second
     * later on a Timer.
     */
    public void updateDownloadSuccessState(EndCause cause, DownloadTask task) {
        // The download is over, so the notification stops being ongoing and may be dismissed by a
        // tap.
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);
        String taskDesc = task != null ? "id:" + task.getId() + ", url:" + task.getUrl() : "";
        log("NotificationDownloadListener updateDownloadSuccessState:"
                + "cause" + cause
                + ",Task:" + taskDesc);
        // Same config key as in taskStart; here it decides whether the custom layout shows the
        // resume button.
        int downloadUISwitch = ConfigManager.get(
                "download_cancelable_switch", Integer.class, -1).intValue();
        if (isAboveAndroidN) {
            remoteViews.setTextViewText(R.id.tv_title, mAd.materialInfo.title);
            remoteViews.setTextViewText(R.id.tv_sub_title, "");
            remoteViews.setTextViewText(R.id.tv_content,
                    mContext.getString(cause == EndCause.COMPLETED ? R.string.tapad_download_complete : R.string.tapad_download_error));
            remoteViews.setTextViewText(R.id.tv_sub_content, "");
            // The custom layout hides its bar, while the standard layout clears it with
            // setProgress(0, 0, false) below.
            remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
            if (downloadUISwitch == Constants.CancelableSwitch.ON) {
                // Carries the task tag, the ad, notifyId, the file path when the task has a file,
                // and success 0 for COMPLETED or -1 otherwise, under the action
                // notificaton_resume.
                Intent intent = new Intent(mContext, ApkNotificationReceiver.class);
                intent.setAction("notificaton_resume");
                intent.putExtra("download_task_tag", (String) task.getTag());
                int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;
                }
                intent.putExtra("ad", mAd);
                intent.putExtra("notifyId", notifyId);
                if (task.getFile() != null) {
                    intent.putExtra("filePath", task.getFile().getAbsolutePath());
                }
                intent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        notifyId,
                        intent,
                        flags);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.VISIBLE);
                // The button label changes only on completion; on failure the layout's own label
                // stays.
                if (cause == EndCause.COMPLETED) {
                    remoteViews.setTextViewText(R.id.interactionResumeButton, "安装");
                }
                remoteViews.setOnClickPendingIntent(R.id.interactionResumeButton, pendingIntent);
            }
        } else {
            mBuilder.setContentTitle(mAd.materialInfo.title);
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(cause == EndCause.COMPLETED ? R.string.tapad_download_complete : R.string.tapad_download_error));
        }

        // Body-tap target, used as a broadcast only when the activity intent below can't be built.
        Intent intent = new Intent(mContext, ApkNotificationReceiver.class);
        intent.putExtra("ad", mAd);
        intent.putExtra("notifyId", notifyId);
        if (task != null && task.getFile() != null) {
            String filePath = task.getFile().getAbsolutePath();
            log("NotificationDownloadListener filePath:" + filePath);
            intent.putExtra("filePath", filePath);
        } else {
            log("NotificationDownloadListener no file found");
        }

        int resultCode = cause == EndCause.COMPLETED ? 0 : -1;
        PendingIntent pendingIntent = null;
        // On success with a task and appInfo, a body tap opens the translucent stub activity for
        // the downloaded file. Any Throwable while building it leaves pendingIntent null, so the
        // broadcast fallback runs.
        if (resultCode == 0 && task != null) {
            try {
                if (mAd.appInfo != null) {
                    Intent newIntent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(mContext,
                            task.getFile(), mAd, new AppInstaller.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    log("NotificationDownloadListener install callback onResult");
                                }
                            });
                    pendingIntent = PendingIntent.getActivity(mContext, notifyId, newIntent,
                            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
                    log("NotificationDownloadListener get (install app)/(open app) pendingIntent success");
                }
            } catch (Throwable t) {
                // 出现问题，以原有逻辑为准
            }
        }
        if (pendingIntent == null) { // 走老逻辑
            // This intent has no action, unlike the resume broadcast, so the two don't collide
            // even though both use request code notifyId.
            intent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);

            int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;
            }

            pendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    notifyId,
                    intent,
                    flags);
            log("NotificationDownloadListener use origin logic to send broadcast");
        }

        mBuilder.setContentIntent(pendingIntent);
        final Notification notification = mBuilder.build();
        // Success is dismissed when tapped; failure stays and survives clear-all.
        notification.flags = resultCode == 0 ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;
        // Ownership is checked now and again when the timer fires a second later, so a
        // cancelNotification in between suppresses the post. The Timer cancels itself after its
        // single run, ending its thread.
        if (taskMap.containsValue(notifyId)) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (taskMap.containsValue(notifyId)) {
                        notificationManager.notify(notifyId, notification);
                    }
                    timer.cancel();
                }
            }, 1000);
        }
    }

    private void log(String info) {
    }

    /**
     * Must run before any download callback, since only here are notificationManager, mBuilder and
     * remoteViews assigned. On Android 8.0 and later it also registers a channel with sound turned
     * off, and creating the same channel id again doesn't add a second channel.
     */
    public synchronized void initNotification() {
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "TapAdNotification";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        // setOnlyAlertOnce keeps the frequent progress reposts on one id from alerting the user
        // again.
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH);
        if (!isAboveAndroidN) {
            mBuilder.setOngoing(true);
        } else {
            // DecoratedCustomViewStyle keeps the system header and frame around the custom content
            // layout.
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.tapad_notification_content);
            mBuilder.setCustomContentView(remoteViews);
        }
    }

    /** Removes this download's notification and gives up its slot, so no later update posts it again. */
    public void cancelNotification() {
        // The two-argument remove acts only while the package still maps to this id, so a newer
        // download's entry for the same package is kept.
        taskMap.remove(mAd.appInfo.packageName, notifyId);
        notificationManager.cancel(notifyId);
    }

    /**
     * Acts only when showError is set and taskStart has assigned an id. It switches the
     * notification to the error text without a progress bar, and reposts after one second if this
     * listener still owns the id.
     */
    public void showFailure(boolean showError) {
        if (showError && notifyId > 0) {
            if (isAboveAndroidN) {
                remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
                remoteViews.setTextViewText(R.id.tv_content, mContext.getString(R.string.tapad_download_error));
            } else {
                mBuilder.setContentText(mContext.getString(R.string.tapad_download_error));
                mBuilder.setProgress(0, 0, false);
            }

            if (taskMap.containsValue(notifyId)) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (taskMap.containsValue(notifyId)) {
                            notificationManager.notify(notifyId, mBuilder.build());
                        }
                        timer.cancel();
                    }
                }, 1000);
            }
        }
    }
}
