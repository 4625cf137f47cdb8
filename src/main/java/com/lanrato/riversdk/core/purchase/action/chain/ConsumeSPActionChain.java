/*
 * Drives a purchase-action chain that finds an owned, unconsumed store purchase for the chain's
 * product and hands it to later actions, such as a consume step. proceedNext routes each finished
 * step by name. The query result is narrowed to the one matching purchase, a consume result goes
 * to the base chain, and any other step ends the chain with success. A failed lookup is reported
 * as a failure, while an error from the delivery step is skipped so the chain carries on.
 */
package com.lanrato.riversdk.core.purchase.action.chain;

import android.content.Context;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

public class ConsumeSPActionChain extends ActionChain {

    private static final String TAG = "ConsumeSPActionChain";

    public ConsumeSPActionChain(Context context, List<PurchaseAction> actions,
                                int index, PurchaseHandler handler,
                                PurchaseConfig config) {
        super(context, actions, index, handler, config);
    }


    public ConsumeSPActionChain(Context context, List<PurchaseAction> actions,
                                int index, PurchaseHandler handler,
                                PurchaseConfig config, String indexFlow) {
        super(context, actions, index, handler, config, indexFlow);
    }

    @Override
    protected ActionChain newChain(Context context, List<PurchaseAction> actions,
                                   int index, PurchaseHandler handler,
                                   PurchaseConfig config, String indexFlow) {
        // The context argument is ignored; the new chain reuses the context held by this chain's
        // contextRef.
        return new ConsumeSPActionChain(contextRef.get(), actions,
                index, handler,
                config, indexFlow);
    }

    @Override
    protected void proceedNext(String step, PurchaseResult2 result, Object oldParams) {
        switch (step) {
            case "QueryPurchases2Action":
                // The cast to a List of StorePurchaseData is unchecked, so a wrong element type
                // only shows up when handlePurchaseQuery reads the items.
                handlePurchaseQuery(step, this, (List<StorePurchaseData>) result.getResult(), oldParams);
                break;
            case "ConsumeAction":
                super.proceedNext(step, result, oldParams);
                break;
            default:
                notifySuccess(result.getResult());
                break;
        }
    }

    /**
     * Picks the first purchase whose product id equals the chain's product and proceeds with that
     * single StorePurchaseData rather than the list. A null or empty list and a list with no match
     * both end in handleCallbackFailed with code 0 and the same message. For example, owned ids
     * ["b", "a", "a"] for product "a" select the second entry, and the loop stops there.
     */
    private void handlePurchaseQuery(String step, ActionChain purchaseActionChain, List<StorePurchaseData> result, Object oldParams) {
        LogHelper.i(TAG, "queryPurchase2 success storePurchaseDatas:" + StringUtils.objectToString(result));

        if (result == null || result.size() == 0) {
            LogHelper.w(TAG, "you don't own any product.");
            super.handleCallbackFailed(step, 0, "you don't own any product.", null);
            return;
        }

        String productId = purchaseActionChain.purchaseInfo.getProductId();
        StorePurchaseData storePurchaseData = null;
        for (StorePurchaseData spData : result) {
            if (spData.getProductId().equals(productId)) {
                storePurchaseData = spData;
                break;
            }
        }

        if (storePurchaseData == null) {
            LogHelper.w(TAG, "未消耗的商品项中未找到预注册的商品id!!!");
            super.handleCallbackFailed(step, 0, "you don't own any product.", null);
            return;
        }

        purchaseActionChain.proceed(storePurchaseData);
    }

    @ApiMarker
    @Override
    protected void handleCallbackError(String step, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(TAG, "handleCallbackError step=" + step +
                " errorCode=" + errorCode +
                " errorMsg=" + errorMsg +
                " ext=" + ext);

        // Only a DeliverAction error is bypassed: the chain proceeds with the params held by the
        // action at startIndex - 1, so a delivery error does not stop the remaining steps. If that
        // lookup throws ClassCastException, the error is reported through the base handler.
        switch (step) {
            case "DeliverAction":
                try {
                    Object oldParams = actions.get(startIndex - 1).getParams();
                    LogHelper.d(TAG, "handleCallbackError continue next step:" + step
                            + " params:" + StringUtils.objectToString(oldParams));
                    proceed(oldParams);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    super.handleCallbackError(step, errorCode, errorMsg, ext);
                }
                break;
            default:
                super.handleCallbackError(step, errorCode, errorMsg, ext);
                break;
        }
    }
}
