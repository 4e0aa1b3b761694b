package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * One image of an ad: its URL and its size in pixels.
 */
public class ImageInfo implements Serializable {
    public String imageUrl;
    public int width;
    public int height;
}
