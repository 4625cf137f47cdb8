/*
 * Defines a store-specific builder: one Bundle for order creation, one for delivery, and the
 * submit and callback URLs they pair with. GlobalPurchaseRequester picks the builder by platform.
 */
package com.lanrato.riversdk.global.purchase.params;

import android.os.Bundle;

import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

public interface PurchaseParams {

    public Bundle buildProductParams(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails, Bundle extra);

    public Bundle buildPurchaseParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle extra);

    public String getCallbackUrl();

    public String getSubmitUrl();
}
