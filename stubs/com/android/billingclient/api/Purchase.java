// Stand-in for Google Play Billing Library 3.x: a purchase read from its JSON, and a query result.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject obj;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.obj = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return obj.optString("productId");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return obj.optString("purchaseToken");
    }

    public String getOrderId() {
        return obj.optString("orderId");
    }

    public String getPackageName() {
        return obj.optString("packageName");
    }

    public long getPurchaseTime() {
        return obj.optLong("purchaseTime");
    }

    /**
     * Gives the raw JSON state; the library maps 4 to PENDING (2) and all else to PURCHASED (1).
     */
    public int getPurchaseState() {
        return obj.optInt("purchaseState", 1);
    }

    /**
     * Always non-null, profile id only; the library carries both ids, or gives null without
     * either.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(obj.optString("obfuscatedProfileId"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && json.equals(((Purchase) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
