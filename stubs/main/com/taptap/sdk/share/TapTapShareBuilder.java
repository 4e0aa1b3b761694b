// Stand-in for TapTap share (com.taptap.sdk.share.TapTapShareBuilder): share hands the post to
// the TapTap app (package com.taptap) with a send intent and returns 0, or returns -1 when that
// app is not installed.
package com.taptap.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

public class TapTapShareBuilder {
    static final String TAPTAP_PACKAGE = "com.taptap";

    private String title;
    private String contents;
    private String hashtagIds;
    private String groupLabelId;
    private ArrayList<Uri> footerImageUrls = new ArrayList<>();

    public TapTapShareBuilder addTitle(String title) {
        this.title = title;
        return this;
    }

    public TapTapShareBuilder addContents(String contents) {
        this.contents = contents;
        return this;
    }

    public TapTapShareBuilder addHashtagIds(String hashtagIds) {
        this.hashtagIds = hashtagIds;
        return this;
    }

    public TapTapShareBuilder addGroupLabelId(String groupLabelId) {
        this.groupLabelId = groupLabelId;
        return this;
    }

    public TapTapShareBuilder addFooterImageUrls(ArrayList<Uri> urls) {
        this.footerImageUrls = urls;
        return this;
    }

    public Share build() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage(TAPTAP_PACKAGE)
                .putExtra(Intent.EXTRA_TITLE, title)
                .putExtra(Intent.EXTRA_TEXT, contents)
                .putExtra("hashtag_ids", hashtagIds)
                .putExtra("group_label_id", groupLabelId)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, footerImageUrls);
        return new Share(intent);
    }

    /** A post ready to share. */
    public static final class Share {
        private final Intent intent;

        Share(Intent intent) {
            this.intent = intent;
        }

        public int share(Activity activity) {
            try {
                activity.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
            activity.startActivity(intent);
            return 0;
        }
    }
}
