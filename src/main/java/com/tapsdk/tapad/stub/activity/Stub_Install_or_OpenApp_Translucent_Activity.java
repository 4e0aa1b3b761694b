package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tapsdk.tapad.internal.install.AppInstaller;
import com.tapsdk.tapad.internal.utils.AppUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens the ad's app when it is installed, otherwise installs the downloaded APK. It shows
 * nothing of its own and finishes at once.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    private static final String EXTRA_FILE = "apk_file";
    private static final String EXTRA_AD = "ad";
    private static final String EXTRA_CALLBACK_ID = "callback_id";
    private static final AtomicInteger sCallbackIds = new AtomicInteger(0);
    // A callback cannot travel in an intent: it waits here under the id the intent carries.
    private static final Map<Integer, AppInstaller.Callback> sCallbacks = new ConcurrentHashMap<>();

    public static Intent getNewIntent(Context context, File apk, AdInfo ad, AppInstaller.Callback callback) {
        int callbackId = sCallbackIds.incrementAndGet();
        sCallbacks.put(callbackId, callback);
        // The package as data keeps the pending intents of different apps apart.
        return new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class)
                .setData(Uri.fromParts("package", ad.appInfo.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_FILE, apk.getAbsolutePath())
                .putExtra(EXTRA_AD, ad)
                .putExtra(EXTRA_CALLBACK_ID, callbackId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AdInfo ad = intent.getParcelableExtra(EXTRA_AD);
        AppInstaller.Callback callback = sCallbacks.remove(intent.getIntExtra(EXTRA_CALLBACK_ID, 0));
        if (callback == null) {
            callback = result -> { };
        }
        if (ad != null && AppUtils.launch(this, ad.appInfo.packageName)) {
            callback.onResult(true);
        } else {
            AppInstaller.install(this, new File(intent.getStringExtra(EXTRA_FILE)), callback);
        }
        finish();
    }
}
