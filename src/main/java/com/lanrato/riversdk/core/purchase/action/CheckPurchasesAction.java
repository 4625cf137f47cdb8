/*
 * Queries the store for the purchases of the chain's product and either ends the chain or hands
 * the purchase list to the next action. run casts the callback to ActionChain, tells the listener
 * the query started, and calls handler.queryPurchases with the context and product id. Failure,
 * cancel and error each report code 20009 to the listener and then finish the chain with the
 * matching status. On success handleSuccess reports code 1, ends the chain on a null or empty
 * list, and otherwise calls chain.proceed with the list.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

/**
 * Queries the store for the user's purchases and passes them on to the next action.
 */
@Deprecated
public class CheckPurchasesAction extends PurchaseAction<Object, PurchaseResult2<List<StorePurchaseData>>> {
    /**
     * Used both as the log tag and as the action name reported to chain.finished, whatever name
     * was given to the constructor.
     */
    public static final String ACTION_NAME = "CheckPurchasesAction";

    public CheckPurchasesAction(String name) {
        super(name);
    }

    @Override
    public void run(final ActionCallback callback, final Object params) {
        LogHelper.i(ACTION_NAME, "CheckPurchasesAction params:" + StringUtils.objectToString(params));
        // The callback must be an ActionChain. The cast sits outside the try block, so any other
        // ActionCallback throws ClassCastException straight to the caller.
        final ActionChain chain = (ActionChain) callback;
        if (chain.listener != null) {
            chain.listener.queryPurchaseStart(chain.purchaseInfo);
        }
        try {
            chain.handler.queryPurchases(chain.contextRef.get(), chain.purchaseInfo.getProductId(), new PurchaseCallback<List<StorePurchaseData>>() {
                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    LogHelper.e(ACTION_NAME, "CheckPurchasesAction error = " + errorMsg);
                    if (chain.listener != null) {
                        // The listener always sees 20009 here, while the chain below keeps the
                        // handler's own statusCode.
                        chain.listener.queryPurchaseEnd(20009, errorMsg, null);
                    }
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg, null);
                }

                @Override
                public void onCancel() {
                    LogHelper.w(ACTION_NAME, "CheckPurchasesAction onCancel!!!!");
                    if (chain.listener != null) {
                        chain.listener.queryPurchaseEnd(20009, "CANCEL", null);
                    }
                    // Cancel carries no code from the handler, so -1 is reported.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }

                @Override
                public void onError(int statusCode, String errorMsg, Map<String, Object> data) {
                    LogHelper.e(ACTION_NAME, "CheckPurchasesAction error = " + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.queryPurchaseEnd(20009, errorMsg, null);
                    }
                    // Only the error path forwards the handler's extra data map to the chain.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, data);
                }

                @Override
                public void onSuccess(List<StorePurchaseData> t) {
                    handleSuccess(chain, t, params);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.queryPurchaseEnd(20009, e.toString(), null);
            }
            // Catches exceptions thrown while queryPurchases runs, including any from callbacks
            // invoked on this same thread, and reports them with code 20009.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20009, e);
        }
    }

    private void handleSuccess(ActionChain chain, List<StorePurchaseData> storePurchaseDatas, Object params) {
        // The listener gets the success report before the emptiness check, so it also sees a null
        // or empty list.
        if (chain.listener != null) {
            chain.listener.queryPurchaseEnd(1, "SUCCESS", storePurchaseDatas);
        }
        LogHelper.i(ACTION_NAME, "CheckPurchasesAction success storePurchaseDatas:" + StringUtils.objectToString((Object) storePurchaseDatas));
        if (storePurchaseDatas == null || storePurchaseDatas.size() == 0) {
            // Nothing owned: the chain ends here with a successful result
            LogHelper.w(ACTION_NAME, "you don't own any product.");
            PurchaseResult2<List<StorePurchaseData>> result = new PurchaseResult2<List<StorePurchaseData>>(
                    PurchaseAction.STATUS_SUCCESS,
                    1,
                    "SUCCESS",
                    true,
                    storePurchaseDatas);
            setPurchaseResult(result);
            // The stored result says "SUCCESS", while the chain is finished with the "don't own"
            // message. Both carry code 1.
            chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "you don't own any product.", null);
            return;
        }
        // A non-empty list becomes the params of the next action, and no result is set by this
        // action.
        chain.proceed(storePurchaseDatas);
    }
}
