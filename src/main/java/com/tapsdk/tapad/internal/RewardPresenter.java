package com.tapsdk.tapad.internal;

/**
 * The actions a video ad screen dispatches when its video pauses and plays again.
 */
public class RewardPresenter {

    public static class VideoPauseAction implements DownloadPresenter.Action {
    }

    public static class VideoResumeAction implements DownloadPresenter.Action {
    }
}
