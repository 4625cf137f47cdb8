/*
 * Action that requests an order ID from the server in the background and lets the chain move on at
 * once. run reports the start to the chain's listener, queues the request on TaskExecutor and then
 * calls chain.proceed, so the next action starts without waiting. On success the OrderInfo is
 * stored as this action's result and reported through chain.finished, where the chain records it.
 * Errors are retried, while a failure or cancel only reports the end to the listener.
 */
package com.lanrato.riversdk.core.purchase.action2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GetOrderIdAsyncAction extends PurchaseAction<Object, PurchaseResult2<OrderInfo>> {

    public static final String ACTION_NAME = "GetOrderIdAsyncAction";

    private static final int MAX_RETRY_COUNT = 3;   // 请求服务器最大重试次数
    /**
     * Kept on the action instance and not reset by run. It counts requests sent, not failures.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

    public GetOrderIdAsyncAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        LogHelper.i(ACTION_NAME, "getSDKOrderId productDetails:" + StringUtils.toJson(params));
        // The callback must be an ActionChain, because its config, listener, purchaseInfo and
        // purchaseFlow are read directly.
        final ActionChain chain = (ActionChain) callback;
        final PurchaseProductDetails productDetails = new PurchaseProductDetails(chain.config.getPlatform());
        if (chain.listener != null) {
            chain.listener.getOrderIdStart(chain.purchaseInfo, productDetails);
        }
        try {
            // Only errors raised while scheduling are caught here. Results of the request itself
            // arrive later through the callback on the executor thread.
            scheduleRequest(chain.contextRef, chain, productDetails, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.exception(ACTION_NAME, e);
            if (chain.listener != null) {
                chain.listener.getOrderIdEnd(20021, e.toString(), null);
            }
        }
        // Proceeds right away with the incoming params, so the chain does not wait for the order
        // ID. The later success comes back into the chain through finished.
        chain.proceed(params);
    }

    private void scheduleRequest(final WeakReference<Context> contextRef, final ActionChain chain, final PurchaseProductDetails productDetails, final Bundle bundle) {
        // The count is checked before it is incremented, so at most four requests go out: counts
        // 0, 1, 2 and 3 pass, and 4 stops.
        if (retryCount.get() > MAX_RETRY_COUNT) {
            return;
        }
        retryCount.getAndIncrement();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                requestOrderId(contextRef, chain, productDetails, bundle);
            }
        });
    }

    private void requestOrderId(final WeakReference<Context> contextRef, final ActionChain chain, final PurchaseProductDetails productDetails, final Bundle bundle) {
        Context context = (contextRef == null) ? null : contextRef.get();
        // Only an Activity context is passed on. A collected or non-Activity context becomes null.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        chain.purchaseFlow.createOrder(activity, chain.purchaseInfo, productDetails, bundle, new PurchaseCallback<OrderInfo>() {

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LogHelper.w(ACTION_NAME, "getOrderIdAsync onFailure[" + productDetails.toString() + "] statusCode = " + statusCode + " errorMsg = " + errorMsg);
                if (chain.listener != null) {
                    // Failure and cancel report code 20021 to the listener, but neither one
                    // retries or calls chain.finished.
                    chain.listener.getOrderIdEnd(20021, errorMsg, null);
                }
            }

            @Override
            public void onCancel() {
                LogHelper.i(ACTION_NAME, "getOrderIdAsync onCancel");
                if (chain.listener != null) {
                    chain.listener.getOrderIdEnd(20021, "CANCEL", null);
                }
            }

            @Override
            public void onError(int code, String msg, Map<String, Object> ext) {
                LogHelper.w(ACTION_NAME, "getOrderIdAsync onError code=" + code + " msg=" + msg + " retryTime=" +String.valueOf(retryCount));
                // Code 20020 is reported when the count is 3, which is on the third failed
                // request. A fourth request is still scheduled afterwards.
                if (retryCount.get() == MAX_RETRY_COUNT && chain.listener != null) {
                    chain.listener.getOrderIdEnd(20020, msg, null);
                }
                retryRequest(contextRef, chain, productDetails, msg);
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                LogHelper.i(ACTION_NAME, "getOrderIdAsync onSuccess orderInfo=" + StringUtils.toJson(orderInfo));
                orderInfo.setTimestamp(String.valueOf(System.currentTimeMillis()));
                if (chain.listener != null) {
                    chain.listener.getOrderIdEnd(1, "SUCCESS", orderInfo);
                }
                // The result is stored before finished is called, because the chain reads it back
                // through getPurchaseResult on the action at startIndex - 1.
                setPurchaseResult(new PurchaseResult2<>(PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", true, orderInfo));
                chain.finished(GetOrderIdAsyncAction.ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
            }
        });
    }

    private void retryRequest(WeakReference<Context> contextRef, ActionChain chain, PurchaseProductDetails productDetails, String errorMsg) {
        Bundle bundle = new Bundle();
        // The retry bundle holds the count so far as a string, for example "1" when retrying after
        // the first request fails.
        bundle.putString("retry", String.valueOf(retryCount));
        scheduleRequest(contextRef, chain, productDetails, bundle);
    }

}
