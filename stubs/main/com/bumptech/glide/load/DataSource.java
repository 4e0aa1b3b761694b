// Stand-in for Glide's DataSource (obfuscated as com.bumptech.glide.load.a_2): where an image came from.
package com.bumptech.glide.load;

public enum DataSource {
    REMOTE
}
