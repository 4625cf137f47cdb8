package com.lanrato.riversdk.core.webveiew.model;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.webveiew.SDKWebView;

import java.lang.ref.WeakReference;

/**
 * Base of the object a page reaches through addJavascriptInterface. Subclasses mark each method
 * the page may call with @JavascriptInterface.
 */
public class SDKJSMethod {

    public static final String TAG = "SDKJSMethod";

    protected WeakReference<SDKWebView> webViewRef;

    public void setWebView(SDKWebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    protected SDKWebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    /**
     * The Activity showing the web view; for a web view made on another context (a pooled page
     * on the application context) the current Activity. Null without a web view.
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
        return context instanceof Activity ? (Activity) context : RiverSDKApplicationProxy.getCurrentActivity();
    }

    /**
     * Calls the page's function on the main looper (bridge calls arrive on another thread); not
     * through the view, whose post never runs while it is not attached to a window.
     */
    protected void invokeJSMethod(final String method, final String jsonData) {
        final SDKWebView webView = getWebView();
        if (webView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.invokeJSMethod(method, jsonData);
                }
            });
        }
    }
}
