/*
 * Observer for the steps of a purchase. The steps are init, querying purchases, querying one
 * product or a list, getting an order id, the in-app purchase, consuming one or several purchases,
 * delivering and resupplying. Each Start hook receives the step's input, and each End hook
 * receives a code, a message and the step's result. Every hook is an empty method, so a listener
 * costs nothing for steps it ignores.
 */
package com.lanrato.riversdk.core.purchase.listener;

import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

/**
 * Hooks at the start and end of every purchase step. Code 1 means success in every *End hook.
 * Subclasses override only the hooks they need.
 */
public abstract class PurchaseHistoryListener {

    public void initStart(PurchaseInfo purchaseInfo) {
    }

    public void initEnd(int code, String msg, PurchaseInfo purchaseInfo) {
    }

    public void queryPurchaseStart(PurchaseInfo purchaseInfo) {
    }

    /**
     * Receives the store purchases the query found.
     */
    public void queryPurchaseEnd(int code, String msg, List<StorePurchaseData> storePurchaseDatas) {
    }

    public void queryProductStart(String productId) {
    }

    public void queryProductEnd(int code, String msg, PurchaseProductDetails productDetails) {
    }

    public void queryProductListStart(List<String> productIds) {
    }

    public void queryProductListEnd(int code, String msg, List<PurchaseProductDetails> productDetailsList) {
    }

    public void getOrderIdStart(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails) {
    }

    /**
     * Receives the order the server created, which carries the trans id used for the store
     * purchase.
     */
    public void getOrderIdEnd(int code, String msg, OrderInfo orderInfo) {
    }

    public void inAppPurchaseStart(OrderInfo orderInfo) {
    }

    public void inAppPurchaseEnd(int code, String msg, StorePurchaseData storePurchaseData) {
    }

    public void consumeStart(StorePurchaseData storePurchaseData) {
    }

    public void consumeEnd(int code, String msg, StorePurchaseData storePurchaseData) {
    }

    /**
     * Overload of the single-purchase consumeStart for consuming a batch.
     */
    public void consumeStart(List<StorePurchaseData> storePurchaseDatas) {
    }

    /**
     * Splits a batch result: consumed purchases go in succList, and each failed purchase maps to
     * its own result in failMap.
     */
    public void consumeEnd(int code, String msg, List<StorePurchaseData> succList,
                           Map<StorePurchaseData, PurchaseResult2> failMap) {
    }

    public void deliverStart(StorePurchaseData storePurchaseData) {
    }

    public void deliverEnd(int code, String msg, StorePurchaseData storePurchaseData) {
    }

    public void resupplyStart(StorePurchaseData storePurchaseData) {
    }

    /**
     * Reports the result of resupplying a purchase that was previously left undelivered.
     */
    public void resupplyEnd(int code, String msg, StorePurchaseData storePurchaseData) {
    }
}
