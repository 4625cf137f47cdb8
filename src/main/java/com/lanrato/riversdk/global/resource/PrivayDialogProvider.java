/*
 * Base for the service a brand supplies to build its privacy dialog; the Router creates it and
 * calls init, which does nothing here.
 */
package com.lanrato.riversdk.global.resource;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.view.BaseDialog;
import com.lanrato.riversdk.router.template.IServices;

/**
 * Builds the brand's privacy dialog, routed at "/<brand>/privacyDialog".
 */
public abstract class PrivayDialogProvider implements IServices {

    @Override
    public void init(Context context) {
    }

    public abstract BaseDialog createPrivacyDialog(Activity activity, DialogCallback dialogCallback);

    public abstract boolean isPrivacyDialogEnabled();

    /**
     * Callers go through here, and subclasses supply the dialog in createPrivacyDialog.
     */
    public BaseDialog createDialog(Activity activity, DialogCallback dialogCallback) {
        return createPrivacyDialog(activity, dialogCallback);
    }

    /**
     * Whether refusing the privacy dialog opens the refuse dialog.
     */
    public boolean isRefuseDialogEnabled() {
        // On unless a subclass overrides it.
        return true;
    }
}
