/*
 * Looks up the purchase of the chain's current product and ends the chain with a Bundle result
 * instead of passing anything on. run stores the product id in a field, then calls
 * handler.queryPurchases. Failure, cancel and error go straight to chain.finished without any
 * listener calls. Success goes to handleQueryResult, which scans the list for entries whose
 * product id equals the stored one. finishWithBundle then wraps the bundle, matched or empty, in a
 * success result.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

/**
 * Looks up the purchase of the current product; the result bundle holds the matching purchase, if any.
 */
@Deprecated
public class CheckSpecificPurchaseAction extends PurchaseAction<Object, PurchaseResult2<Bundle>> {

    /**
     * Used as the log tag and as the name reported to chain.finished.
     */
    public static final String ACTION_NAME = "CheckSpectificPurchaseAction";
    /**
     * Written by run before the query starts and read when the results arrive, so the instance
     * holds the id of its latest run.
     */
    private String productId;

    public CheckSpecificPurchaseAction(String name) {
        super(name);
    }

    @Override
    public void run(final ActionCallback callback, final Object params) {
        LogHelper.i(ACTION_NAME, "querySpectificPurchase object=" + StringUtils.objectToString(params));
        final ActionChain chain = (ActionChain) callback;
        // Captured here so the success callback can compare each returned purchase against it.
        productId = chain.purchaseInfo.getProductId();
        try {
            chain.handler.queryPurchases(
                    chain.contextRef.get(), chain.purchaseInfo.getProductId(), new PurchaseCallback<List<StorePurchaseData>>() {
                        @Override
                        public void onSuccess(List<StorePurchaseData> storePurchaseDataList) {
                            LogHelper.i(ACTION_NAME, "querySpectificPurchase onSuccess!!! storePurchaseDataList=" + StringUtils.objectToString((Object) storePurchaseDataList));
                            handleQueryResult(chain, storePurchaseDataList, params);
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMsg) {
                            LogHelper.e(ACTION_NAME, "querySpectificPurchase error = " + errorMsg);
                            chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg, null);
                        }

                        @Override
                        public void onCancel() {
                            LogHelper.w(ACTION_NAME, "querySpectificPurchase onCancel!!!");
                            // Cancel has no status code from the handler, so -1 is used.
                            chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                        }

                        @Override
                        public void onError(
                                int statusCode,
                                String errorMsg,
                                Map<String, Object> data
                        ) {
                            LogHelper.e(ACTION_NAME, "querySpectificPurchase error = " + errorMsg);
                            // Only the error path passes the handler's data map on to the chain.
                            chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, data);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown while queryPurchases runs are reported with code 20009.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20009, e);
        }
    }

    private void handleQueryResult(final ActionChain chain, List<StorePurchaseData> storePurchaseDatas, Object params) {
        LogHelper.i(ACTION_NAME, "querySpectificPurchase success!!!storePurchaseDatas=" + StringUtils.objectToString((Object) storePurchaseDatas));

        String errorMsg = "you have not purchased the product. id=" + productId;
        Bundle result = new Bundle();
        // A null or empty list still ends in a success result holding an empty Bundle. The caller
        // tells "not purchased" apart only by the missing key.
        if (storePurchaseDatas == null || storePurchaseDatas.size() == 0) {
            LogHelper.w(ACTION_NAME, errorMsg);
            finishWithBundle(chain, errorMsg, result);
            return;
        }
        // Each matching entry is written under the same key, so the last match wins. Example: list
        // [A(x), B(y), C(x)] with productId x leaves C in the bundle. With no match the bundle
        // stays empty.
        for (StorePurchaseData storePurchaseData : storePurchaseDatas) {
            if (storePurchaseData.getProductId().equals(productId)) {
                result.putSerializable("STORE_PURCHASE_DATA", storePurchaseData);
            }
        }
        finishWithBundle(chain, "SUCCESS", result);
    }

    /**
     * Both outcomes of handleQueryResult end here with STATUS_SUCCESS and code 1. Whether a
     * purchase matched shows only in the bundle.
     */
    private void finishWithBundle(ActionChain chain, String errorMsg, Bundle result) {
        PurchaseResult2<Bundle> purchaseResultWrapper = new PurchaseResult2<Bundle>(
                PurchaseAction.STATUS_SUCCESS,
                1,
                "SUCCESS",
                true,
                result);
        setPurchaseResult(purchaseResultWrapper);
        chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
    }

}
