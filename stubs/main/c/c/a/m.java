// Stand-in for Glide's obfuscated RequestBuilder name c.c.a.m: loads the URL over HTTP, decodes
// it, sets the view and tells the listener, on the main thread.
package c.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import c.c.a.v.g_2;
import c.c.a.v.l.p;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class m<T> {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-load");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;
    private final Class<T> type;
    private String url;
    private int width;
    private int height;
    private boolean centerCrop;
    private g_2<T> listener;

    m(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }

    /** load(String) */
    public m<T> t(String url) {
        this.url = url;
        return this;
    }

    /** override(width, height): the decoded image is scaled to this size. */
    public m<T> v0(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** centerCrop() */
    public m<T> c() {
        centerCrop = true;
        return this;
    }

    /** listener(RequestListener) */
    public m<T> S0(g_2<T> listener) {
        this.listener = listener;
        return this;
    }

    /** into(ImageView): unless the listener takes the image (returns true), the view shows it. */
    public p<T> i1(ImageView view) {
        p<T> target = new p<T>() {
        };
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(() -> {
            try {
                T resource = load();
                main.post(() -> {
                    if (listener == null || !listener.onResourceReady(resource, url, target, DataSource.REMOTE, true)) {
                        if (resource instanceof Bitmap) {
                            view.setImageBitmap((Bitmap) resource);
                        } else {
                            view.setImageDrawable((android.graphics.drawable.Drawable) resource);
                        }
                    }
                });
            } catch (GlideException e) {
                main.post(() -> {
                    if (listener != null) {
                        listener.onLoadFailed(e, url, target, true);
                    }
                });
            }
        });
        return target;
    }

    /** submit(): the image, once loaded. */
    public Future<T> y1() {
        return LOADER.submit(this::load);
    }

    private T load() throws GlideException {
        Bitmap bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new GlideException("Failed to load " + url + ": " + e);
        }
        if (bitmap == null) {
            throw new GlideException("Failed to decode " + url);
        }
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return type.cast(type == Bitmap.class ? bitmap : new BitmapDrawable(context.getResources(), bitmap));
    }
}
