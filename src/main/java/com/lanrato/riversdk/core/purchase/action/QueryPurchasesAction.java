/*
 * Queries the store for existing purchases of the chain's product and ends the chain with the
 * result. run reports a start to the listener and calls the handler asynchronously. Each callback
 * reports an end event, and every outcome calls chain.finished rather than proceeding, except a
 * nonzero validation result, which is handed to the tracker. All state comes from the shared
 * ActionChain: listener, purchaseInfo, handler, contextRef and tracker.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

/**
 * 查询订单
 */
public class QueryPurchasesAction extends PurchaseAction<Object, PurchaseResult2<List<StorePurchaseData>>> {
    public static final String ACTION_NAME = "QueryPurchasesAction";

    public QueryPurchasesAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        // The cast sits outside the try, so a callback that is not an ActionChain throws
        // ClassCastException straight out of run.
        final ActionChain chain = (ActionChain) callback;

        // The listener is optional, and every listener call in this action is null-guarded.
        if (chain.listener != null) {
            chain.listener.queryPurchaseStart(chain.purchaseInfo);
        }

        // The catch covers exceptions thrown while queryPurchases runs on this thread, including
        // any callback the handler invokes synchronously.
        try {
            // 调用接口查询订单
            chain.handler.queryPurchases(chain.contextRef.get(), chain.purchaseInfo.getProductId(), new PurchaseCallback<List<StorePurchaseData>>() {
                @Override
                public void onSuccess(List<StorePurchaseData> purchaseDataList) {
                    handleResult(chain, purchaseDataList, params);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    LogHelper.e(ACTION_NAME, "queryPurchase error = " + errorMsg);
                    if (chain.listener != null) {
                        // The listener always gets 20009 here, while finished receives the
                        // handler's own errorCode.
                        chain.listener.queryPurchaseEnd(20009, errorMsg, null);
                    }
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, errorCode, errorMsg, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg, Map<String, Object> extras) {
                    LogHelper.e(ACTION_NAME, "queryPurchase error = " + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.queryPurchaseEnd(20009, errorMsg, null);
                    }
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, errorCode, errorMsg, extras);
                }

                @Override
                public void onCancel() {
                    if (chain.listener != null) {
                        chain.listener.queryPurchaseEnd(20009, "CANCEL", null);
                    }
                    // Cancellation has no handler code, so -1 and "CANCEL" are reported.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.queryPurchaseEnd(20009, e.toString(), null);
            }
            // A thrown exception goes through the base-class exceptionCallback with code 20009
            // instead of finished.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20009, e);
        }
    }

    private void handleResult(ActionChain chain, List<StorePurchaseData> purchaseDataList, Object params) {
        // Without a tracker, validation counts as passed (0), so the list is accepted as is.
        int validateCode = (chain.tracker == null) ? 0 : chain.tracker.validate(chain.purchaseInfo, purchaseDataList);

        // 校验结果非0时交由tracker处理
        if (validateCode != 0) {
            // On this path nothing here stores a result or ends the chain; both are left to the
            // tracker call.
            chain.tracker.handleValidationError(validateCode, chain, purchaseDataList);
            return;
        }

        if (chain.listener != null) {
            chain.listener.queryPurchaseEnd(1, "SUCCESS", purchaseDataList);
        }

        // The fourth argument is the success flag, as in ResupplyAction.postResult. A
        // successful query sets it to true.
        PurchaseResult2<List<StorePurchaseData>> result = new PurchaseResult2<>(PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", true, purchaseDataList);
        // The result is stored before finished runs, so it is already in place when the chain
        // completes.
        setPurchaseResult(result);
        chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
    }
}
