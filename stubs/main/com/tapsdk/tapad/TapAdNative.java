// Stand-in for the ad SDK's ad loader (com.tapsdk.tapad.TapAdNative): a load answers on the main
// thread with an ad made from the request, or with onError when the SDK has no configuration
// (code 1000) or the space id is not above 0 (code 4001). Nothing answers after dispose.
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapAdNative {
    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TapBannerAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    private interface ErrorListener {
        void onError(int code, String message);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;

    TapAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        answer(request, listener::onError, () -> listener.onBannerAdLoad(new TapBannerAd(context, request)));
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        answer(request, listener::onError, () -> {
            TapRewardVideoAd ad = new TapRewardVideoAd(request);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(AdRequest request, ErrorListener onError, Runnable onLoad) {
        handler.post(() -> {
            if (disposed) {
                return;
            }
            if (TapAdSdk.config == null) {
                onError.onError(1000, "TapAdSdk not initialized");
            } else if (request.spaceId <= 0) {
                onError.onError(4001, "no ad for space id " + request.spaceId);
            } else {
                onLoad.run();
            }
        });
    }
}
