/*
 * Asks the chain's purchase flow to deliver one store purchase and records the outcome as this
 * action's result. deliver announces the start to the listener and sends a null purchase to
 * unKnownErrorCallback with 20051. Otherwise it calls deliverPurchase, which passes the activity,
 * purchase info, purchase and getBundle() to purchaseFlow.consumeProduct. Success and failure each
 * set a result wrapping the purchase and finish the chain. Error sets a 20050 result and ends
 * through netErrorCallback, and cancel finishes without setting a result.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

/**
 * Asks the server to deliver the goods of a store purchase.
 */
public class DeliverAction extends PurchaseAction {

    public static final String ACTION_NAME = "DeliverAction";

    public DeliverAction(String name) {
        super(name);
        setActionCancelable(false);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        // params must be a StorePurchaseData or null, or the cast throws before deliver runs.
        StorePurchaseData purchase = (StorePurchaseData) params;
        deliver(callback, purchase);
    }

    public void deliver(final ActionCallback callback, final StorePurchaseData purchase) {
        LogHelper.i(ACTION_NAME, "deliver run purchases:" + StringUtils.objectToString(purchase));
        final ActionChain chain = (ActionChain) callback;
        if (chain.listener != null) {
            chain.listener.deliverStart(purchase);
        }
        if (purchase == null) {
            LogHelper.e(name, "deliver error! the originalPurchase is null!");
            if (chain.listener != null) {
                chain.listener.deliverEnd(20051,
                        "deliver error! the originalPurchase is null!",
                        null);
            }
            // A null purchase ends through unKnownErrorCallback rather than chain.finished, with
            // no extra data.
            unKnownErrorCallback(chain, name, 20051, null);
            return;
        }
        try {
            // Any exception from deliverPurchase, including the Activity cast of the context,
            // lands in the catch below with code 20051.
            deliverPurchase(chain, purchase);
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.deliverEnd(20051,
                        e.toString(),
                        null);
            }
            exceptionCallback(chain.contextRef.get(), chain, name, 20051, e, null);
        }
    }

    private void deliverPurchase(final ActionChain chain, final StorePurchaseData purchase) {
        LogHelper.i(name, "deliver purchase:" + StringUtils.objectToString(purchase));
        // The chain's context must be an Activity, or this cast throws. A cleared reference passes
        // null on to consumeProduct.
        Activity activity = (Activity) chain.contextRef.get();
        chain.purchaseFlow.consumeProduct(
                activity,
                chain.purchaseInfo,
                purchase,
                getBundle(),
                new PurchaseCallback<PurchaseResult>() {
                    @Override
                    public void onSuccess(PurchaseResult purchaseResult) {
                        // The PurchaseResult from the flow is only logged. The listener and the
                        // action result both carry the original purchase.
                        LogHelper.i(name, "devliver onSuccess!! devliver=" + StringUtils.objectToString(purchaseResult));
                        if (chain.listener != null) {
                            chain.listener.deliverEnd(1,
                                    "SUCCESS",
                                    purchase);
                        }
                        PurchaseResult2<StorePurchaseData> purchaseResultWrapper = new PurchaseResult2<StorePurchaseData>(
                                PurchaseAction.STATUS_SUCCESS,
                                1,
                                "SUCCESS",
                                true,
                                purchase);
                        setPurchaseResult(purchaseResultWrapper);
                        chain.finished(name, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        LogHelper.w(name, "devliver onFailure[" + purchase.toString() + "] statusCode = " + statusCode + " errorMsg = " + errorMsg);
                        if (chain.listener != null) {
                            chain.listener.deliverEnd(20051, errorMsg, purchase);
                        }
                        // The handler's statusCode appears only in the log above. Both the result
                        // and the chain get 20051.
                        PurchaseResult2<StorePurchaseData> purchaseResultWrapper = new PurchaseResult2<StorePurchaseData>(
                                PurchaseAction.STATUS_FAILURE,
                                20051,
                                errorMsg,
                                false,
                                purchase);
                        setPurchaseResult(purchaseResultWrapper);
                        chain.finished(name, PurchaseAction.STATUS_FAILURE, 20051, errorMsg, null);
                    }

                    @Override
                    public void onError(int statusCode, String errorMsg, Map<String, Object> data) {
                        LogHelper.e(name, "devliver onError[" + purchase.toString() + "] statusCode = " + statusCode + " errorMsg = " + errorMsg);
                        if (chain.listener != null) {
                            chain.listener.deliverEnd(20050, errorMsg, purchase);
                        }
                        PurchaseResult2<StorePurchaseData> purchaseResultWrapper = new PurchaseResult2<StorePurchaseData>(
                                PurchaseAction.STATUS_ERROR,
                                20050,
                                errorMsg,
                                false,
                                purchase);
                        setPurchaseResult(purchaseResultWrapper);
                        // The error path stores a 20050 result and then ends through
                        // netErrorCallback, which receives the handler's data map.
                        netErrorCallback(chain.contextRef.get(), chain, name, 20050, errorMsg, data);
                    }

                    @Override
                    public void onCancel() {
                        LogHelper.w(name, "devliver onFailure[" + purchase.toString() + "] onCancel!!");
                        if (chain.listener != null) {
                            chain.listener.deliverEnd(20051,
                                    "CANCEL",
                                    purchase);
                        }
                        // Cancel reports 20051 rather than -1 and sets no result.
                        chain.finished(name, PurchaseAction.STATUS_CANCEL, 20051, "CANCEL", null);
                    }

                });
    }

    /**
     * Extra parameters for the delivery request; none by default.
     */
    protected Bundle getBundle() {
        return null;
    }
}
