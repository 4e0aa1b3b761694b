// Stand-in for TapTap's review page (com.taptap.sdk.review.TapTapReview): logs under the tag
// "TapTapReview" that the page was opened.
package com.taptap.sdk.review;

import android.util.Log;

public final class TapTapReview {
    private TapTapReview() {
    }

    public static void openReview() {
        Log.i("TapTapReview", "open review page");
    }
}
