/*
 * A WebView client that, once the base client has finished handling a page, passes that page's URL
 * to the web operation tracking manager.
 */
package com.lanrato.riversdk.global.webview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.lanrato.riversdk.core.monitor.WebOperationTrackManager;
import com.lanrato.riversdk.core.webveiew.SDKWebViewClient;

public class TrackedWebView extends SDKWebViewClient {
    public TrackedWebView(Activity context) {
        super(context);
    }

    public TrackedWebView(Activity context, Dialog dialog) {
        super(context, dialog);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The base handling runs first, so tracking sees the page only after loading completes.
        super.onPageFinished(view, url);
        WebOperationTrackManager.getInstance().interceptUrl(url);
    }
}
