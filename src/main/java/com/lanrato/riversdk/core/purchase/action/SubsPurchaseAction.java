/*
 * Launches a subscription purchase for the OrderInfo passed as params and ends the chain with its
 * outcome. A null order fails at once with 20031, before the handler is called. The handler
 * receives the chain's context as an Activity. On success a PurchaseResult2 holding the purchased
 * data is stored and the chain is finished. Failure, error, cancel and thrown exceptions report
 * 20031 to the listener and end the chain with the handler's code or through the exception path.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

/**
 * 订阅订单支付
 */
public class SubsPurchaseAction extends PurchaseAction {

    public static final String ACTION_NAME = "SubsPurchaseAction";

    public SubsPurchaseAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        // params must be an OrderInfo or null; any other type throws ClassCastException here.
        launchPurchase(callback, (OrderInfo) params);
    }

    public void launchPurchase(ActionCallback callback, OrderInfo orderInfo) {
        LogHelper.i(ACTION_NAME, "launchSubscriptionPurchaseFlow orderInfo:" + StringUtils.toLogString(orderInfo));
        final ActionChain chain = (ActionChain) callback;

        // The start is reported before the null check, so for a null order the listener sees a
        // start followed by an end with 20031.
        if (chain.listener != null) {
            chain.listener.inAppPurchaseStart(orderInfo);
        }
        if (orderInfo == null) {
            // The message names orderId, but the check is on the whole orderInfo.
            String errorMsg = "launchSubscriptionPurchaseFlow error! orderId is null!";
            LogHelper.e(ACTION_NAME, errorMsg);
            if (chain.listener != null) {
                chain.listener.inAppPurchaseEnd(20031, errorMsg, null);
            }
            chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20031, errorMsg, null);
            return;
        }

        try {
            // The cast is inside the try, so a non-Activity context ends up in the catch with code
            // 20031.
            final Activity activity = (Activity) chain.contextRef.get();

            chain.handler.purchaseSubscription(activity, orderInfo, new PurchaseCallback<StorePurchaseData>() {
                @Override
                public void onSuccess(StorePurchaseData purchaseData) {
                    LogHelper.w(ACTION_NAME, "subsPurchase onSuccess!!!! purchase=" + StringUtils.toLogString(purchaseData));
                    if (chain.listener != null) {
                        chain.listener.inAppPurchaseEnd(1, "SUCCESS", purchaseData);
                    }
                    // The success flag is true. The chain is finished here rather than
                    // proceeding, so this must be the last purchase step.
                    PurchaseResult2<StorePurchaseData> result = new PurchaseResult2<>(PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", true, purchaseData);
                    setPurchaseResult(result);
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    // The log shows chain.purchaseInfo's product id, not anything from orderInfo.
                    LogHelper.w(ACTION_NAME, "subsPurchase onFailure[" + chain.purchaseInfo.getProductId() + "] statusCode = " + errorCode + " errorMsg = " + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.inAppPurchaseEnd(20031, errorMsg, null);
                    }
                    // The listener gets 20031 while finished receives the handler's own errorCode.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, errorCode, errorMsg, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg, Map<String, Object> extras) {
                    LogHelper.w(ACTION_NAME, "subsPurchase onError[" + chain.purchaseInfo.getProductId() + "] statusCode = " + errorCode + " errorMsg = " + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.inAppPurchaseEnd(20031, errorMsg, null);
                    }
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, errorCode, errorMsg, extras);
                }

                @Override
                public void onCancel() {
                    LogHelper.w(ACTION_NAME, "subsPurchase onCancel!!");
                    if (chain.listener != null) {
                        chain.listener.inAppPurchaseEnd(20031, "CANCEL", null);
                    }
                    // Cancellation has no handler code, so -1 and "CANCEL" are reported.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.inAppPurchaseEnd(20031, e.toString(), null);
            }
            // This uses the exceptionCallback overload with a trailing argument, here passed as
            // null.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20031, e, null);
        }
    }
}
