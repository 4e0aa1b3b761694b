// Stand-in for the ad SDK's banner (com.tapsdk.tapad.TapBannerAd): its view is a text view
// naming the space id; attaching it to a window counts as a show, a tap as a click.
package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TapBannerAd {
    public interface BannerInteractionListener {
        void onAdClick();

        void onAdClose();

        void onAdShow();

        void onAdValidShow();

        void onDownloadClick();
    }

    private final TextView view;
    private BannerInteractionListener listener;

    TapBannerAd(Context context, AdRequest request) {
        view = new TextView(context);
        view.setText("Ad: banner " + request.spaceId);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onAdShow();
                    listener.onAdValidShow();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setBannerInteractionListener(BannerInteractionListener l) {
        listener = l;
    }

    public View getBannerView() {
        return view;
    }

    public void dispose() {
        listener = null;
        view.setOnClickListener(null);
    }
}
