package com.lanrato.riversdk.core.purchase.google.handler;

import com.lanrato.riversdk.core.callback.result.purchase.PurchaseCallbackResult;

import java.util.Map;

/**
 * One handler in the chain a purchase result passes through before it is reported.
 */
public abstract class BaseChainHandler {

    /**
     * @return true when this handler took the result and the chain stops
     */
    public abstract boolean process(PurchaseCallbackResult result);

    /**
     * Keeps the status and message the result had before the handler rewrote it, as
     * "errorCode" and "errorMsg".
     */
    protected void rewriteMessage(int callbackStatus, String originalMsg, Map<String, String> resultParams) {
        resultParams.put("errorCode", String.valueOf(callbackStatus));
        resultParams.put("errorMsg", originalMsg);
    }
}
