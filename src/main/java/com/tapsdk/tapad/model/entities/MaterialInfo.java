package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the ad shows: materialType 1 is image material, 2 is video material.
 */
public class MaterialInfo implements Serializable {
    public int materialType;
    public String title;
    public String description;
    public List<ImageInfo> imageInfoList = new ArrayList<>();
    public List<VideoInfo> videoInfoList = new ArrayList<>();
}
