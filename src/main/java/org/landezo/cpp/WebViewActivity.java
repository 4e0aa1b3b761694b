/*
 * Fills the screen with a WebView, which becomes the content view before the extra is checked.
 */
package org.landezo.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page assets/&lt;file_name&gt; named by the intent's "file_name" extra. */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String fileName = getIntent().getStringExtra("file_name");
        // Without the extra, the activity closes at once and nothing loads.
        if (fileName == null) {
            finish();
            return;
        }
        webView.loadUrl("file:///android_asset/" + fileName);
    }
}
