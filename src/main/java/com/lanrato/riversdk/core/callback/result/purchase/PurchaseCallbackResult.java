package com.lanrato.riversdk.core.callback.result.purchase;

import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import java.util.Map;

/**
 * A purchase result on its way to the game, passed along the chain handlers that may rewrite it.
 */
public class PurchaseCallbackResult {
    private String platform;
    private PurchaseInfo purchaseInfo;
    private int statusCode;
    private Map<String, String> params;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
