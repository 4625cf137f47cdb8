package com.lanrato.riversdk.core.purchase.business;

import android.app.Activity;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

/**
 * The channel side of a purchase: which payment is open, the web recharge page and the view the
 * purchase activity shows.
 */
public interface PurchaseModelProvider {

    void queryOrders(Activity activity, PurchaseInfo purchaseInfo);

    void openWebPurchase(Activity activity, PurchaseInfo purchaseInfo, SDKCallback callback);

    String getViewClassName();
}
