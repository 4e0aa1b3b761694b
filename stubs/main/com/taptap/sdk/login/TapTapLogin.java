// Stand-in for TapTap sign-in (com.taptap.sdk.login.TapTapLogin): a login with network succeeds
// with an account whose union id is the Base64 SHA-256 of the app and the scopes; the account
// stays until logout. Without network the login fails. Results come on the main thread.
package com.taptap.sdk.login;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TapTapLogin {
    private static volatile TapTapAccount current;

    private TapTapLogin() {
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        String seed = activity.getPackageName() + "|" + String.join(",", scopes);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!online) {
                callback.onFail(new TapTapException(-1, "login failed: no network"));
                return;
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
                current = new TapTapAccount(Base64.encodeToString(digest, Base64.NO_WRAP));
                callback.onSuccess(current);
            } catch (NoSuchAlgorithmException e) {
                callback.onFail(new TapTapException(-1, e.toString()));
            }
        });
    }

    public static void logout() {
        current = null;
    }
}
