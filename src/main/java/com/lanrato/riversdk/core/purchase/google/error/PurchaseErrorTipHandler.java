package com.lanrato.riversdk.core.purchase.google.error;

import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;

import java.util.Map;

/**
 * Turns a store error into the tip shown to the user; may rewrite the result's "msg".
 */
public interface PurchaseErrorTipHandler {

    void applyErrorTip(PurchaseErrorTipDialog.ErrorTipInfo errorTip, int errorCode, Map<String, String> result);
}
