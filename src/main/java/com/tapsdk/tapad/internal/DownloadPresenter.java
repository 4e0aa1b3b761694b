package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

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

    private final Activity activity;
    private final Callback callback;
    private volatile DownloadState state = DownloadState.DEFAULT;
    private volatile int progress;

    public DownloadPresenter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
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
                onDownloadCanceled();
            }
        } else if (action instanceof InstallAction) {
            TapADLogger.d("install " + ApkFileHelper.getApkFile(activity, ((InstallAction) action).adInfo));
        }
    }

    private void start(AdInfo adInfo) {
        if (state == DownloadState.STARTED) {
            return;
        }
        onDownloadStarted();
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
