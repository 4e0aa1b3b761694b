// Stand-in for Glide's Target: the place a request's image goes.
package com.bumptech.glide.request.target;

public interface Target<R> {
}
