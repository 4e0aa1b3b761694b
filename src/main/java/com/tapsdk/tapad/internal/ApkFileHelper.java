package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * Names the file an ad's APK is downloaded to: one per package, in the app's own files.
 */
public class ApkFileHelper {

    public static File getApkFile(Context context, AdInfo ad) {
        return new File(new File(context.getFilesDir(), "tapad_apk"), ad.appInfo.packageName + ".apk");
    }
}
