package com.lanrato.riversdk.core.purchase.model;

/**
 * Delivery result: the product and the store purchase the server delivered.
 */
public class PurchaseResult {

    private String productId;
    private StorePurchaseData purchaseData;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseData(StorePurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
