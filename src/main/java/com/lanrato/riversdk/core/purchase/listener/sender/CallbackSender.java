package com.lanrato.riversdk.core.purchase.listener.sender;

import android.content.Context;

import com.lanrato.riversdk.core.callback.result.purchase.PurchaseCallbackResult;
import com.lanrato.riversdk.core.purchase.google.error.GoogleErrorMessageMapper;
import com.lanrato.riversdk.core.purchase.google.error.PurchaseErrorTipHandler;
import com.lanrato.riversdk.core.purchase.google.handler.BaseChainHandler;
import com.lanrato.riversdk.core.purchase.google.handler.GoogleUnitedHandler;
import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;

import java.util.Map;

/**
 * Prepares a store error result before it is reported: GoogleUnitedHandler classifies it, its
 * original code and message are kept as "errorCode"/"errorMsg", and "msg" gets the user text.
 */
public class CallbackSender {

    private final BaseChainHandler handler = new GoogleUnitedHandler();
    private final PurchaseErrorTipHandler tipHandler;

    /**
     * @param tipHandler null for the Google Play messages
     */
    public CallbackSender(Context context, PurchaseErrorTipHandler tipHandler) {
        this.tipHandler = tipHandler != null ? tipHandler : new GoogleErrorMessageMapper(context);
    }

    public void send(PurchaseCallbackResult result) {
        int statusCode = result.getStatusCode();
        Map<String, String> params = result.getParams();
        params.put("errorCode", String.valueOf(statusCode));
        params.put("errorMsg", params.get("msg"));
        handler.process(result);
        tipHandler.applyErrorTip(new PurchaseErrorTipDialog.ErrorTipInfo(), statusCode, params);
    }
}
