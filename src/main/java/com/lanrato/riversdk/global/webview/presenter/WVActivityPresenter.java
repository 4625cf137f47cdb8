package com.lanrato.riversdk.global.webview.presenter;

import android.app.Activity;
import android.content.Intent;

import com.lanrato.riversdk.core.activity.ActivityCloser;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;

/**
 * The web screen's presenter: back and close, and the results of the sign-in screens that a
 * page's bind or switch-account call opens over it.
 */
public class WVActivityPresenter extends ActivityCloser {

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        GlobalLoginManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }
}
