// Stand-in for Glide's obfuscated entry name c.c.a.d_2 (Glide.with): starts image requests for a context.
package c.c.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class d_2 {
    private final Context context;

    private d_2(Context context) {
        this.context = context;
    }

    /** with(Activity) */
    public static d_2 B(Activity activity) {
        return new d_2(activity);
    }

    /** with(Context) */
    public static d_2 D(Context context) {
        return new d_2(context);
    }

    /** load(String) as a Drawable */
    public m<Drawable> t(String url) {
        return new m<>(context, Drawable.class).t(url);
    }

    /** asBitmap() */
    public m<Bitmap> x() {
        return new m<>(context, Bitmap.class);
    }
}
