// Stand-in for the ad SDK's reward video (com.tapsdk.tapad.TapRewardVideoAd): showing it plays
// through on the main thread (show, valid show, complete, reward verify with the request's reward
// amount and name, close); with a reward of 0 or less there is nothing to watch for, and the viewer
// skips (show, valid show, skipped, close). Showing on a finishing or destroyed activity ends in
// onVideoError.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClose();

        void onAdClick();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onSkippedVideo();
    }

    private final AdRequest request;
    private RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                l.onVideoError();
                return;
            }
            l.onAdShow();
            l.onAdValidShow();
            if (request.rewardAmount > 0) {
                l.onVideoComplete();
                l.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "ok");
            } else {
                l.onSkippedVideo();
            }
            l.onAdClose();
        });
    }
}
