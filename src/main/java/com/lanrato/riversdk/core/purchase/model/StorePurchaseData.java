/*
 * Holds one store purchase as a serializable bean whose identity comes from the store order id
 * alone. Two instances with the same orderId are equal and hash alike whatever their other fields,
 * so a purchase stored twice, or rebuilt from JSON, collapses to one entry as a set member or map
 * key. packageName, purchaseState and purchaseToken can be set but have no getter here. toString
 * leaves out packageName, purchaseToken, signature and originPurchaseData.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.component.core.model.PlatformInfo;

import java.io.Serializable;

/**
 * A store purchase in the SDK's own form. orderId is the store order id and identifies the
 * purchase (equals/hashCode); developerPayload carries the SDK trans id.
 */
public class StorePurchaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private PlatformInfo.Platform platform;
    private String orderId;
    private String packageName;
    private String productId;
    private String purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    private String signature;
    private String originPurchaseData;
    private String timestamp;
    /** 1 = consumed */
    private int consumeStatus;

    public StorePurchaseData() {
    }

    /**
     * There is no setter for platform, so a no-arg instance keeps it null unless a reflective
     * deserializer, such as the Gson one ResupplyStorage uses, fills it in.
     */
    public StorePurchaseData(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    public PlatformInfo.Platform getPlatform() {
        return platform;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOriginPurchaseData() {
        return originPurchaseData;
    }

    public void setOriginPurchaseData(String originPurchaseData) {
        this.originPurchaseData = originPurchaseData;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getConsumeStatus() {
        return consumeStatus;
    }

    public void setConsumeStatus(int consumeStatus) {
        this.consumeStatus = consumeStatus;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof StorePurchaseData)) {
            return false;
        }
        String other = ((StorePurchaseData) obj).orderId;
        // With orderId set, equality is plain string equality with the other's orderId. With
        // orderId null, only the same instance is equal, so two purchases lacking an order id
        // never merge: a(null) vs b(null) gives false, a vs a gives true.
        return orderId == null ? other == null && this == obj : orderId.equals(other);
    }

    @Override
    public int hashCode() {
        // A null orderId hashes to 0, which agrees with equals because only the identical instance
        // matches in that case.
        return orderId == null ? 0 : orderId.hashCode();
    }

    @Override
    public String toString() {
        return "StorePurchaseData{" +
                "platform=" + platform +
                ", orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime='" + purchaseTime + '\'' +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", consumeStatus=" + consumeStatus +
                '}';
    }
}
