/*
 * Delivery action whose request bundle carries the pending order's ID, its price in micros and its
 * currency code. Each value is an empty string when the order or its product details are not set.
 */
package com.lanrato.riversdk.core.purchase.action2;

import android.os.Bundle;

import com.lanrato.riversdk.core.purchase.action.DeliverAction;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;

public class DeliverAsyncAction extends DeliverAction {

    public static final String ACTION_NAME = "DeliverAsyncAction";

    /**
     * Set by AsyncPurchaseActionChain just before the action starts. It is null when no pending
     * order was found.
     */
    private OrderInfo orderInfo;

    public DeliverAsyncAction(String name) {
        super(name);
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    @Override
    protected Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("orderId", orderInfo == null ? "" : orderInfo.getOrderId());
        PurchaseProductDetails productDetails = orderInfo == null ? null : orderInfo.getProductDetails();
        bundle.putString("localMoney", productDetails == null ? "" : productDetails.getPriceMicros());
        bundle.putString("localCurrency", productDetails == null ? "" : productDetails.getCurrencyCode());
        return bundle;
    }
}
