/*
 * Runs the main purchase flow as a chain of actions and shapes its final callback. proceedNext
 * routes each finished step by name. A store purchase result or a server order is recorded in a
 * static map keyed by the chain's PurchaseInfo and passed on. A non-empty list of unconsumed
 * purchases inserts a ConsumeListAction, and consume steps resume with earlier params. Errors,
 * failures and cancels from the query, consume and deliver steps are bypassed so the purchase
 * continues. Every terminal notify removes this purchase's entries from both maps and attaches
 * product, transaction and order ids to the outcome.
 */
package com.lanrato.riversdk.core.purchase.action.chain;

import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.ConsumeListAction;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseActionChain extends ActionChain {

    private static final String TAG = "PurchaseActionChain";

    /**
     * Shared by every chain in the process and keyed by each chain's purchaseInfo. An entry is
     * added in handleGetOrderId and removed in notifyCancel, notifyError or notifySuccess.
     */
    protected static final Map<PurchaseInfo, OrderInfo> pendingServerOrders = new ConcurrentHashMap<>();
    /**
     * Follows the same add-and-remove rule as pendingServerOrders, holding the store purchase
     * record produced by InAppPurchaseAction or SubsPurchaseAction.
     */
    protected static final Map<PurchaseInfo, StorePurchaseData> pendingPurchaseData = new ConcurrentHashMap<>();

    public PurchaseActionChain(Context context, List<PurchaseAction> actions,
                               int index, PurchaseHandler handler,
                               PurchaseConfig config) {
        super(context, actions, index, handler, config);
    }


    public PurchaseActionChain(Context context, List<PurchaseAction> actions,
                               int index, PurchaseHandler handler,
                               PurchaseConfig config, String indexFlow) {
        super(context, actions, index, handler, config, indexFlow);
    }

    @Override
    protected ActionChain newChain(Context context, List<PurchaseAction> actions,
                                   int index, PurchaseHandler handler,
                                   PurchaseConfig config, String indexFlow) {
        // The new chain takes its Context from contextRef rather than from the context argument.
        return new PurchaseActionChain(contextRef.get(), actions,
                index, handler,
                config, indexFlow);
    }

    @Override
    protected void proceedNext(String step, PurchaseResult2 result, Object oldParams) {
        // The two purchase steps differ only in the error code reported when their result is not a
        // StorePurchaseData.
        switch (step) {
            case "InAppPurchaseAction":
                startPurchase(result, 20030);
                break;
            case "SubsPurchaseAction":
                startPurchase(result, 20031);
                break;
            case "QueryPurchasesAction":
                handleQueryPurchases(this, (List<StorePurchaseData>) result.getResult(), oldParams);
                break;
            case "ConsumeAction":
            case "ConsumeListAction":
                // After a consume step the consume result is not passed on; the chain proceeds
                // with the params of the action at startIndex - 1. A ClassCastException here is
                // only printed, and no callback is fired for that step.
                try {
                    Object params = actions.get(startIndex - 1).getParams();
                    proceed(params);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case "GetOrderIdAction":
                handleGetOrderId(result);
                break;
            default:
                notifySuccess(result.getResult());
                break;
        }
    }

    /**
     * Records the server order before proceeding so notifyError and notifySuccess can later report
     * its order id. A result that is not an OrderInfo ends the purchase with error 20021.
     */
    private void handleGetOrderId(PurchaseResult2 result) {
        try {
            OrderInfo orderInfo = (OrderInfo) result.getResult();
            pendingServerOrders.put(purchaseInfo, orderInfo);
            proceed(orderInfo);
        } catch (ClassCastException e) {
            e.printStackTrace();
            notifyError(20021, "Error during purchase.", null);
        }
    }

    /**
     * Records the store purchase under purchaseInfo and proceeds with it. The caller picks
     * errorCode, so a wrong result type reports 20030 for the in-app step and 20031 for the
     * subscription step.
     */
    protected void startPurchase(PurchaseResult2 result, int errorCode) {
        try {
            StorePurchaseData data = (StorePurchaseData) result.getResult();
            pendingPurchaseData.put(purchaseInfo, data);
            proceed(data);
        } catch (ClassCastException e) {
            e.printStackTrace();
            notifyError(errorCode, "Error during purchase.", null);
        }
    }

    /**
     * 查询未消耗的商品
     */
    protected void handleQueryPurchases(ActionChain purchaseActionChain, List<StorePurchaseData> result, Object params) {
        // With leftover purchases, a ConsumeListAction is inserted at startIndex and the chain
        // proceeds with the list. When that action finishes, the ConsumeListAction branch of
        // proceedNext resumes with stored params. With a null or empty list no action is added,
        // and the incoming params pass straight through.
        if (result != null && result.size() != 0) {
            ConsumeListAction consumeListAction = new ConsumeListAction("ConsumeListAction");
            purchaseActionChain.insertAction(purchaseActionChain.startIndex, consumeListAction);
            purchaseActionChain.proceed(result);
        } else {
            purchaseActionChain.proceed(params);
        }
    }

    @ApiMarker
    @Override
    protected void handleCallbackError(String step, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(TAG, "handleCallbackError step=" + step +
                " errorCode=" + errorCode +
                " errorMsg=" + errorMsg +
                " ext=" + ext);

        // An error from any of these four steps is not reported; the chain proceeds with the
        // params of the action at startIndex - 1. Other steps, and a ClassCastException during the
        // lookup, fall back to the base handling.
        switch (step) {
            case "QueryPurchasesAction":
            case "ConsumeAction":
            case "ConsumeListAction":
            case "DeliverAction":
                try {
                    Object params = actions.get(startIndex - 1).getParams();
                    LogHelper.d(TAG, "handleCallbackError continue next step. params:" + StringUtils.objectToString(params));
                    proceed(params);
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

    @Override
    protected void handleCallbackFailed(String step, int errorCode, String msg, Map<String, Object> ext) {
        // Failures are bypassed the same way, except that DeliverAction is not in this list, so a
        // failed delivery goes to the base handler.
        switch (step) {
            case "QueryPurchasesAction":
            case "ConsumeAction":
            case "ConsumeListAction":
                try {
                    Object params = actions.get(startIndex - 1).getParams();
                    LogHelper.d(TAG, "handleCallbackFailed continue next step. params:" + StringUtils.objectToString(params));
                    proceed(params);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    super.handleCallbackFailed(step, errorCode, msg, ext);
                }
                break;
            default:
                super.handleCallbackFailed(step, errorCode, msg, ext);
                break;
        }
    }

    @Override
    protected void handleCallbackCancel(String step, int cancelCode, String cancelMsg, Map<String, Object> ext) {
        // Only a cancel from ConsumeListAction is bypassed; a cancel from any other step goes to
        // the base handler.
        switch (step) {
            case "ConsumeListAction":
                try {
                    Object params = actions.get(startIndex - 1).getParams();
                    LogHelper.d(TAG, "handleCallbackCancel continue next step. params:" + StringUtils.objectToString(params));
                    proceed(params);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    super.handleCallbackCancel(step, cancelCode, cancelMsg, ext);
                }
                break;
            default:
                super.handleCallbackCancel(step, cancelCode, cancelMsg, ext);
                break;
        }
    }

    @Override
    public void notifyCancel() {
        // Both entries are dropped before the base cancel, so a later purchase keyed by an equal
        // PurchaseInfo cannot pick up these ids.
        pendingServerOrders.remove(purchaseInfo);
        pendingPurchaseData.remove(purchaseInfo);
        super.notifyCancel();
    }

    @Override
    public void notifyError(int errorCode, String errorMsg, Map<String, Object> ext) {
        // Removing the entries clears the shared maps and also fetches the ids for the report. A
        // missing record yields "" for its id; an error raised before any order was stored carries
        // SDK_ORDER_ID "" and CO_ORDER_ID "". A null ext is replaced by a new map, while a
        // caller's map is filled in place.
        OrderInfo orderInfo = pendingServerOrders.remove(purchaseInfo);
        StorePurchaseData data = pendingPurchaseData.remove(purchaseInfo);
        if (ext == null) {
            ext = new HashMap<>();
        }

        String productId = purchaseInfo.getProductId();
        String transId = purchaseInfo.getTransId();
        String sdkOrderId = orderInfo != null ? orderInfo.getOrderId() : "";
        String coOrderId = data != null ? data.getOrderId() : "";

        ext.put("PRODUCT_ID", productId);
        ext.put("SDK_TRANS_ID", transId);
        ext.put("SDK_ORDER_ID", sdkOrderId);
        ext.put("CO_ORDER_ID", coOrderId);

        super.notifyError(errorCode, errorMsg, ext);
    }

    @Override
    public void notifyFailure(int failCode, String failMsg) {
        // Failures are routed through notifyError so they clear the maps and carry the same four
        // ids.
        notifyError(failCode, failMsg, null);
    }

    @Override
    public void notifySuccess(Object result) {
        // The result argument is not forwarded. The base chain receives a Bundle holding the four
        // ids instead, with "" for any record that was not stored.
        OrderInfo orderInfo = pendingServerOrders.remove(purchaseInfo);
        StorePurchaseData data = pendingPurchaseData.remove(purchaseInfo);
        Bundle extParams = new Bundle();

        String productId = purchaseInfo.getProductId();
        String transId = purchaseInfo.getTransId();
        String sdkOrderId = orderInfo != null ? orderInfo.getOrderId() : "";
        String coOrderId = data != null ? data.getOrderId() : "";

        extParams.putString("PRODUCT_ID", productId);
        extParams.putString("SDK_TRANS_ID", transId);
        extParams.putString("SDK_ORDER_ID", sdkOrderId);
        extParams.putString("CO_ORDER_ID", coOrderId);
        super.notifySuccess(extParams);
    }
}
