/*
 * Opens popup links as web pages in one of two ways. With an activity, it launches the global web
 * content screen through an intent. With only a context, it loads the page into a pooled web view
 * that has a JavaScript bridge. Both paths build the page address from the popup link with
 * WebUrlBuilder.buildPlainUrl.
 */
package com.lanrato.riversdk.global.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.core.popup.PopupConfig;
import com.lanrato.riversdk.core.popup.PopupManager;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.global.webview.model.GlobalJSMethod;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

public class GlobalPopupHelper extends PopupManager{

    private GlobalPopupHelper() {
    }

    public static GlobalPopupHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public static final GlobalPopupHelper INSTANCE = new GlobalPopupHelper();
    }

    @Override
    public void showPopupInActivity(Activity activity, PopupConfig popupConfig) {
        String pageUrl = WebUrlBuilder.buildPlainUrl(popupConfig.getPopupLink());
            Intent intent = WebViewLauncher.createWebIntent(activity, pageUrl,
                    "com.lanrato.riversdk.global.webview.view.GlobalWebContentView",null);
            openPopupWebView(activity, intent, pageUrl);
    }

    @Override
    public void showPopupInContext(Context context, PopupConfig popupConfig) {
        String pageUrl = WebUrlBuilder.buildPlainUrl(popupConfig.getPopupLink());
        // The pooled web view is requested under a fixed popup tag.
        SDKWebView popupWebView = WebViewPool.getInstance().createPooled(context,
                "TAG_POPUP_WBVIEW");
        GlobalJSMethod globalJSMethod = new GlobalJSMethod();
        globalJSMethod.setWebView(popupWebView);
        // The bridge is added before loadUrl because a JavaScript interface only becomes visible
        // to pages loaded after it is registered; the page sees it as "sdkCtrl".
        popupWebView.addJavascriptInterface(globalJSMethod, "sdkCtrl");
        popupWebView.loadUrl(pageUrl);
    }
}
