package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.install.AppInstaller;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * Answers the download notification: pause stops the download, delete (the notification was
 * dismissed) drops it with its file, and resume or a tap on the ended notification installs the
 * APK when the download succeeded, or resumes it when it did not.
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AdInfo ad = intent.getParcelableExtra("ad");
        String tag = intent.getStringExtra("download_task_tag");
        if (tag == null && ad != null) {
            tag = DownloadPresenter.tagOf(ad);
        }
        DownloadPresenter presenter = DownloadPresenter.find(tag);
        TapADLogger.d("ApkNotificationReceiver " + action + " tag = " + tag + " presenter = " + presenter);
        if ("notificaton_pause".equals(action)) {
            if (presenter != null) {
                presenter.dispatch(new DownloadPresenter.ProgressClickAction());
            }
        } else if ("notificaton_delete".equals(action)) {
            if (presenter != null) {
                presenter.delete();
            }
        } else if (intent.getIntExtra("success", -1) == 0 && intent.getStringExtra("filePath") != null) {
            final String filePath = intent.getStringExtra("filePath");
            AppInstaller.install(context, new File(filePath), new AppInstaller.Callback() {
                @Override
                public void onResult(boolean result) {
                    TapADLogger.d("ApkNotificationReceiver installed " + filePath + ": " + result);
                }
            });
        } else if (presenter != null && ad != null) {
            presenter.dispatch(new DownloadPresenter.RetryDownloadAction(ad));
        }
    }
}
