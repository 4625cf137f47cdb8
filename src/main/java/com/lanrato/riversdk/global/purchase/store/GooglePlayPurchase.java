/*
 * Google Play purchase flow that delegates store requests to StorePurchaseHandler. It adds the
 * order's transaction id to the prepared purchase info and builds the extra parameters for that
 * purchase.
 */
package com.lanrato.riversdk.global.purchase.store;

import android.os.Bundle;

import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.global.purchase.base.GlobalPurchaseBusiness;

import java.util.Map;

public class GooglePlayPurchase extends GlobalPurchaseBusiness {

    @Override
    protected PurchaseInfo prepareInfo(OrderInfo orderInfo) {
        // The transaction id is copied only when both the order and the parent's result are
        // non-null; otherwise the parent's result is returned as it is.
        PurchaseInfo purchaseInfo = super.prepareInfo(orderInfo);
        if (orderInfo != null && purchaseInfo != null) {
            purchaseInfo.setTransId(orderInfo.getTransId());
        }
        return purchaseInfo;
    }

    public GooglePlayPurchase() {
        // Hands the inherited purchaseDao to the handler, which chooses the store-specific
        // parameter builder.
        delegate = new StorePurchaseHandler(purchaseDao);
    }

    @Override
    public Map<String, String> buildExtras(OrderInfo orderInfo, StorePurchaseData data) {
        // orderInfo must be non-null. The localCurrency and localMoney entries read here are the
        // ones GooglePlayStoreAdapter puts into its signature.
        Bundle bundle = new Bundle();
        PurchaseProductDetails productDetails = orderInfo.getProductDetails();
        // With no product details, the currency and the price in micros both become "".
        String currencyCode = productDetails == null ? "" : productDetails.getCurrencyCode();
        String priceMills = productDetails == null ? "" : productDetails.getPriceMicros();
        bundle.putString("localCurrency", currencyCode);
        bundle.putString("localMoney", priceMills);
        bundle.putString("orderId", orderInfo.getOrderId());
        bundle.putString("sdkOrderId", orderInfo.getTransId());

        Map<String, String> map = buildExtraParams(prepareInfo(orderInfo), data, bundle);
        // The "url" entry produced by buildExtraParams is dropped from the map that is returned.
        map.remove("url");
        return map;
    }
}
