package com.tapsdk.tapad.internal.landing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.utils.AppUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * Where a click on an ad leads.
 */
public class LandingHandler {

    /**
     * A click on the ad's view (fromView, when it has view interaction info) or button. A
     * download-type interaction (1) opens the app when installed, else asks the presenter for the
     * download unless one is running or done; any other opens the landing URL.
     */
    public static void handleClick(Activity activity, boolean fromView, AdInfo adInfo, DownloadPresenter presenter) {
        InteractionInfo info = fromView && adInfo.viewInteractionInfo != null ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        if (info == null) {
            return;
        }
        if (info.interactionType != 1) {
            openUrl(activity, info.landingUrl, adInfo);
        } else if (AppUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
            AppUtils.launch(activity, adInfo.appInfo.packageName);
        } else if (presenter != null && (presenter.getState() == DownloadPresenter.DownloadState.DEFAULT
                || presenter.getState() == DownloadPresenter.DownloadState.ERROR)) {
            presenter.dispatch(new DownloadPresenter.StartDownloadAction(adInfo));
        }
    }

    /**
     * Opens the URL in the browser; an empty URL does nothing.
     */
    public static void openUrl(Activity activity, String url, AdInfo adInfo) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            TapADLogger.e("no browser for " + url + " of ad " + adInfo.trackId);
        }
    }
}
