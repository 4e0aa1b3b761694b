package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * The advertised app. apkSize is in bytes, appSize its text for the button ("56.3MB"), downloadUrl
 * the APK's URL.
 */
public class AppInfo implements Serializable {
    public String packageName;
    public ImageInfo appIconImage = new ImageInfo();
    public String appDescUrl;
    public String appPrivacyPolicy;
    public String appPermissionsLink;
    public String appVersion;
    public String appDeveloper;
    public double tapScore;
    public long apkSize;
    public String appSize;
    public String downloadUrl;
}
