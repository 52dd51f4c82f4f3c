/*
 * Sends windows that page script opens to another app. Each new window is a throwaway WebView
 * whose first navigation becomes an ACTION_VIEW intent instead of being loaded.
 */
package com.jalvatro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatro.utils.user.log.VLog;

/** Windows that the page opens go to the browser. */
public class ExternalPagesClient extends WebChromeClient {
    private final Activity activity;

    public ExternalPagesClient(Activity activity, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The blank WebView is handed back through the transport message so that WebView delivers
        // the new window's first URL to it. Returning true tells WebView that a window was
        // created.
        WebView window = new WebView(activity);
        window.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                VLog.d(ExternalPagesClient.class, "New window: " + url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}
