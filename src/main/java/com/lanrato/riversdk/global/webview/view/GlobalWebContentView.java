/*
 * Web screen content built on the default one. It swaps in a tracking WebViewClient and gives a
 * GlobalJSMethod bridge the purchase passed in the data bundle. After the default activity-result
 * handling, it passes results to a WVActivityPresenter, which forwards them to GlobalLoginManager.
 */
package com.lanrato.riversdk.global.webview.view;

import android.app.Activity;
import android.content.Intent;

import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.webveiew.view.DefaultWebContentView;
import com.lanrato.riversdk.global.webview.TrackedWebView;
import com.lanrato.riversdk.global.webview.model.GlobalJSMethod;
import com.lanrato.riversdk.global.webview.presenter.WVActivityPresenter;

/**
 * The SDK's web screen content: the default one with page-finish tracking, the purchase for the
 * recharge pages' bridge and sign-in results passed to the presenter.
 */
public class GlobalWebContentView extends DefaultWebContentView {

    public GlobalWebContentView(Activity activity, DataBundle dataBundle) {
        super(activity, dataBundle);
        // Replaces whatever client the default view set.
        webView.setWebViewClient(new TrackedWebView(activity));
        // Only a GlobalJSMethod bridge takes the purchase. With no purchase_info in the bundle,
        // getSerializable gives null and the bridge gets null.
        if (jsMethod instanceof GlobalJSMethod) {
            ((GlobalJSMethod) jsMethod).setPurchaseInfo((PurchaseInfo) dataBundle.getData().getSerializable("purchase_info"));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (presenter instanceof WVActivityPresenter) {
            ((WVActivityPresenter) presenter).onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
