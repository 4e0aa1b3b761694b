// Stand-in for Glide's RequestBuilder: loads the URL over HTTP, decodes it, sets the view and tells
// the listener, on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RequestBuilder<T> {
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
    private RequestListener<T> listener;

    RequestBuilder(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }

    public RequestBuilder<T> load(String url) {
        this.url = url;
        return this;
    }

    /** The decoded image is scaled to this size. */
    public RequestBuilder<T> override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Only sets the view's scale type, unlike Glide, where centerCrop crops the decoded bitmap
     * itself; images from submit() stay uncropped here.
     */
    public RequestBuilder<T> centerCrop() {
        centerCrop = true;
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /** Unless the listener takes the image (returns true), the view shows it. */
    public Target<T> into(ImageView view) {
        Target<T> target = new Target<T>() {
        };
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Each call downloads again with no memory or disk cache, and it does not cancel an
        // earlier request into the same view; Glide caches, and it clears the view's previous
        // request.
        LOADER.execute(() -> {
            try {
                T resource = fetch();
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

    /** The image, once loaded. */
    public Future<T> submit() {
        return LOADER.submit(this::fetch);
    }

    private T fetch() throws GlideException {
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
