package com.lanrato.riversdk.core.webveiew.model;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;

import com.lanrato.riversdk.core.webveiew.SDKWebView;

import java.lang.ref.WeakReference;

/**
 * Base of the object a page reaches through addJavascriptInterface. Subclasses mark each method
 * the page may call with @JavascriptInterface.
 */
public class SDKJSMethod {

    public static final String TAG = "SDKJSMethod";

    protected WeakReference<SDKWebView> mWebViewWF;

    public void setWebView(SDKWebView webView) {
        mWebViewWF = new WeakReference<>(webView);
    }

    protected SDKWebView getWebView() {
        return mWebViewWF == null ? null : mWebViewWF.get();
    }

    /**
     * The Activity showing the web view, or null when it is not attached to one.
     */
    protected Activity getActivity() {
        SDKWebView webView = getWebView();
        if (webView == null) {
            return null;
        }
        Context context = webView.getContext();
        if (context instanceof MutableContextWrapper) {
            context = ((MutableContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Calls the page's function on the UI thread (bridge calls arrive on another thread).
     */
    protected void invokeJSMethod(final String method, final String jsonData) {
        final SDKWebView webView = getWebView();
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.invokeJSMethod(method, jsonData);
                }
            });
        }
    }
}
