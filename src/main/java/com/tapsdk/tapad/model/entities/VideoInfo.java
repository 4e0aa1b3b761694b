package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * One video of an ad: its URL, its length in seconds and the image shown before it plays.
 */
public class VideoInfo implements Serializable {
    public String videoUrl;
    public int duration;
    public ImageInfo coverImage;
}
