package com.lanrato.riversdk.core.resupply.listener;

import com.lanrato.riversdk.core.callback.DialogCallback;

/**
 * A resupply dialog's buttons, plus the failure to show it.
 */
public abstract class DialogListener extends DialogCallback {

    public abstract void onError(Exception e);
}
