/*
 * Closes an Activity only when it is not already finishing. For screens with a WebView, it first
 * steps back through the page history and finishes the Activity only when no earlier page is left.
 */
package com.lanrato.riversdk.core.activity;

import android.app.Activity;
import android.webkit.WebView;

import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PurchaseBusinessFactory;

public class ActivityCloser {

    protected final BasePurchaseBusiness purchase= PurchaseBusinessFactory.getBusiness();
    public interface OnFinishedListener{
        void onFinished(String code,String msg);
    }

    /**
     * 关闭当前Activity
     */
    public void finishActivity(Activity activity) {
        // A null Activity, or one already finishing, is left alone, so calling this twice during
        // one close has no further effect.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * 退回
     */
    public void goBackOrFinish(Activity activity, WebView webView) {
        if (webView == null) {
            finishActivity(activity);
        } else {
            // With history, the back step is taken inside the WebView. For example, after loading
            // two pages, one call returns to the first page and the Activity stays open.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finishActivity(activity);
            }
        }
    }
}
