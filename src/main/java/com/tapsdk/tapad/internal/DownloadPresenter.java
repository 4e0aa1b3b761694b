package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.m.i.SpeedDownloadListener;
import com.tapsdk.tapad.internal.install.AppInstaller;
import com.tapsdk.tapad.internal.ui.views.NotificationDownloadListener;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the state of an ad's APK download for its screen: the screen dispatches actions, the
 * download reports its events through the onDownload methods, and the callback hears of every
 * change on the screen's thread. States: DEFAULT (nothing yet, or cancelled), STARTED, COMPLETED,
 * ERROR.
 */
public class DownloadPresenter {

    public enum DownloadState {
        DEFAULT, STARTED, COMPLETED, ERROR
    }

    public interface Callback {
        void onReset();

        void onProgress(int progress);

        void onCanceled();

        void onDownloadStart();

        void onDownloadComplete();

        void onDownloadError();
    }

    /**
     * What a screen asks of the presenter. Actions the presenter has no download work for (the
     * video actions of RewardPresenter) are accepted and ignored.
     */
    public interface Action {
    }

    public static class StartDownloadAction implements Action {
        public final AdInfo adInfo;

        public StartDownloadAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public static class RetryDownloadAction implements Action {
        public final AdInfo adInfo;

        public RetryDownloadAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public static class InstallAction implements Action {
        public final AdInfo adInfo;

        public InstallAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * A tap on the progress view: cancels a running download.
     */
    public static class ProgressClickAction implements Action {
    }

    // The presenter of each download tag, so the notification's buttons reach its download.
    private static final Map<String, DownloadPresenter> presenters = new ConcurrentHashMap<>();

    private final Activity activity;
    private final Callback callback;
    private volatile DownloadState state = DownloadState.DEFAULT;
    private volatile int progress;
    private DownloadTask task;
    private NotificationDownloadListener notificationListener;
    // Beside the notification, the download reports its progress and end to this presenter.
    private final SpeedDownloadListener downloadListener = new SpeedDownloadListener() {
        @Override
        public void progress(DownloadTask task, long currentOffset, SpeedCalculator speed) {
            if (state == DownloadState.STARTED && task.getInfo() != null && task.getInfo().getTotalLength() > 0) {
                onDownloadProgress((int) (100 * currentOffset / task.getInfo().getTotalLength()));
            }
        }

        // A cancel is reported by the presenter as it cancels; an error after it is stale.
        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator speed) {
            if (cause == EndCause.COMPLETED) {
                onDownloadCompleted();
            } else if (cause == EndCause.ERROR && state == DownloadState.STARTED) {
                TapADLogger.e("download failed: " + realCause);
                onDownloadFailed();
            }
        }
    };

    public DownloadPresenter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** The download tag of an ad: its package, as its APK file is named by it. */
    public static String tagOf(AdInfo adInfo) {
        return adInfo.appInfo.packageName;
    }

    public static DownloadPresenter find(String tag) {
        return tag == null ? null : presenters.get(tag);
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Percent of the running or last download, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    public void dispatch(Action action) {
        if (action instanceof StartDownloadAction) {
            start(((StartDownloadAction) action).adInfo);
        } else if (action instanceof RetryDownloadAction) {
            start(((RetryDownloadAction) action).adInfo);
        } else if (action instanceof ProgressClickAction) {
            if (state == DownloadState.STARTED) {
                if (task != null) {
                    task.cancel();
                }
                onDownloadCanceled();
            }
        } else if (action instanceof InstallAction) {
            final java.io.File apk = ApkFileHelper.getApkFile(activity, ((InstallAction) action).adInfo);
            TapADLogger.d("install " + apk);
            AppInstaller.install(activity, apk, result -> TapADLogger.d("installed " + apk + ": " + result));
        }
    }

    private void start(AdInfo adInfo) {
        if (state == DownloadState.STARTED) {
            return;
        }
        onDownloadStarted();
        if (task == null) {
            task = new DownloadTask(adInfo.appInfo.downloadUrl, ApkFileHelper.getApkFile(activity, adInfo), tagOf(adInfo));
            if (tagOf(adInfo) != null) {
                presenters.put(tagOf(adInfo), this);
            }
        }
        // A new notification for each run; it takes over the package's slot from the last one.
        notificationListener = new NotificationDownloadListener(activity, adInfo);
        notificationListener.initNotification();
        task.enqueue(notificationListener, downloadListener);
    }

    /**
     * The notification was dismissed: an unfinished download stops, its files go, and so does its
     * notification, even if a progress update showed it again meanwhile.
     */
    public void delete() {
        if (task != null && state != DownloadState.COMPLETED) {
            task.delete();
            notificationListener.cancelNotification();
            onDownloadCanceled();
        }
    }

    public void onDownloadStarted() {
        state = DownloadState.STARTED;
        progress = 0;
        activity.runOnUiThread(callback::onDownloadStart);
    }

    public void onDownloadProgress(int percent) {
        progress = percent;
        activity.runOnUiThread(() -> callback.onProgress(percent));
    }

    public void onDownloadCompleted() {
        state = DownloadState.COMPLETED;
        progress = 100;
        activity.runOnUiThread(callback::onDownloadComplete);
    }

    public void onDownloadFailed() {
        state = DownloadState.ERROR;
        activity.runOnUiThread(callback::onDownloadError);
    }

    public void onDownloadCanceled() {
        state = DownloadState.DEFAULT;
        progress = 0;
        activity.runOnUiThread(callback::onCanceled);
    }
}
