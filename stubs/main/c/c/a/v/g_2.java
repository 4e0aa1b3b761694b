// Stand-in for Glide's obfuscated RequestListener name c.c.a.v.g_2.
package c.c.a.v;

import c.c.a.v.l.p;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

public interface g_2<R> {
    boolean onLoadFailed(GlideException e, Object model, p<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, p<R> target, DataSource dataSource, boolean isFirstResource);
}
