/*
 * Pairs the SDK's OrderInfo with the store's StorePurchaseData for one purchase and decides when
 * two pairs count as the same purchase. Either half may be null, and equality falls back from the
 * store order id to the transId.
 */
package com.lanrato.riversdk.core.resupply.model;

import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

public class ResupplyInfo {

    private OrderInfo orderInfo;
    private StorePurchaseData storePurchaseData;

    public ResupplyInfo() {
    }

    public ResupplyInfo(OrderInfo orderInfo, StorePurchaseData storePurchaseData) {
        this.orderInfo = orderInfo;
        this.storePurchaseData = storePurchaseData;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public StorePurchaseData getStorePurchaseData() {
        return storePurchaseData;
    }

    public void setStorePurchaseData(StorePurchaseData storePurchaseData) {
        this.storePurchaseData = storePurchaseData;
    }

    @Override
    public String toString() {
        return "ResupplyInfo{" +
                "\norderInfo=" + orderInfo +
                ",\nstorePurchaseData=" + storePurchaseData +
                "\n}";
    }

    /**
     * Two infos match if both have purchase data with equal order ids; failing that, the transIds
     * decide if both have order info. Example: A (order id X, trans 1) and B (order id Y, trans 1)
     * miss the first test and match on the second. The ids are dereferenced, so they must be
     * non-null when their half is present. Any non-ResupplyInfo argument falls back to identity
     * and so is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResupplyInfo)) {
            return super.equals(obj);
        }

        ResupplyInfo other = (ResupplyInfo) obj;
        if (other.getStorePurchaseData() != null
                && this.storePurchaseData != null
                && this.storePurchaseData.getOrderId().equals(other.getStorePurchaseData().getOrderId())) {
            return true;
        }
        if (other.getOrderInfo() != null
                && this.orderInfo != null) {
            return this.orderInfo.getTransId().equals(other.getOrderInfo().getTransId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // equals matches on the store order id alone or on the trans id alone, so a hash of either
        // id would split equal infos; all infos share one hash and equals tells them apart.
        return 0;
    }

}
