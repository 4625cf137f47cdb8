/*
 * A privacy dialog provider registered under a router path. It always reports the dialog as
 * enabled and builds a GlobalPrivacyDialog for the caller's activity and callback.
 */
package com.lanrato.riversdk.global.resource;

import android.app.Activity;

import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.view.BaseDialog;
import com.lanrato.riversdk.global.login.view.GlobalPrivacyDialog;
import com.lanrato.riversdk.router.annotation.RiverRoute;

@RiverRoute(path = "/37games/privacyDialog")
public class DefaultPrivacyDialogProvider extends PrivayDialogProvider {

    @Override
    public BaseDialog createPrivacyDialog(Activity activity, DialogCallback dialogCallback) {
        // A new dialog is built on every call; nothing is kept between calls.
        BaseDialog dialog = new GlobalPrivacyDialog(activity,dialogCallback);
        return dialog;
    }

    @Override
    public boolean isPrivacyDialogEnabled() {
        return true;
    }
}
