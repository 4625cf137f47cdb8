/*
 * Sends a list of purchases to the handler's queryPurchaseRecords and reads the reply map as the
 * outcome of a batch consume. consumeList rejects a null or empty list. On success it reads
 * "CONSUME_SUCCESS_LIST" and "CONSUME_FAIL_MAP" from the reply. It marks each success with consume
 * status 1 through markConsumed, logs each failure through reportConsumeFailures, and tells the
 * listener. The success callback then stores a success result wrapping the original input list,
 * however many items failed. The other callbacks report 20041 to the listener and finish the chain
 * with the matching status.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Consumes a list of store purchases and logs the ones that failed.
 */
public class ConsumeListAction extends PurchaseAction {
    /**
     * Used as the tag in the two helper logs and as the name in the success finish. The other
     * paths use the instance's name field.
     */
    public static final String ACTION_NAME = "ConsumeListAction";

    public ConsumeListAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        // Unchecked cast: only the List type is checked at runtime, and any other type throws
        // ClassCastException. Element types are not checked here.
        List<StorePurchaseData> purchases = (List<StorePurchaseData>) params;
        consumeList(callback, purchases);
    }

    public void consumeList(final ActionCallback callback, final List<StorePurchaseData> list) {
        LogHelper.i(name, "comsumeLisyAsyn purchaseList=" + StringUtils.objectToString((Object) list));
        final ActionChain chain = (ActionChain) callback;
        if (chain.listener != null) {
            // The listener is told of the start with the raw list, even when it is null or empty.
            chain.listener.consumeStart(list);
        }

        if (list == null || list.size() == 0) {
            LogHelper.w(name, "comsumeLisyAsyn error! the purchases is empty!");
            if (chain.listener != null) {
                chain.listener.consumeEnd(20041,
                        "comsumeLisyAsyn error! the purchases is empty!",
                        null,
                        null);
            }
            // The listener receives 20041 here while the chain is finished with 20040.
            chain.finished(name, PurchaseAction.STATUS_FAILURE, 20040, "comsumeLisyAsyn error! the purchases is empty!", null);
            return;
        }

        try {
            chain.handler.queryPurchaseRecords(chain.contextRef.get(), list, new PurchaseCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> content) {
                    LogHelper.i(name, "comsumeLisyAsyn success!!");
                    LogHelper.i(name, content);
                    // With a null reply, marking, failure logging and the listener's end report
                    // are all skipped, but the chain still finishes with success.
                    if (content != null) {
                        // The value is cast without a check. A missing key yields null, which
                        // markConsumed treats as nothing to do.
                        List<StorePurchaseData> succList = (List<StorePurchaseData>)content.get("CONSUME_SUCCESS_LIST");
                        markConsumed(succList);

                        // A missing fail map also yields null, which reportConsumeFailures skips.
                        Map<StorePurchaseData, PurchaseResult2> failList = (Map<StorePurchaseData, PurchaseResult2>)content.get("CONSUME_FAIL_MAP");
                        reportConsumeFailures(failList);
                        if(chain.listener != null){
                            chain.listener.consumeEnd(1,
                                    "SUCCESS",
                                    succList,
                                    failList);
                        }
                    }
                    // Wraps the input list, not succList. Example: input [A,B,C] with succList [A]
                    // and B and C in the fail map still gives STATUS_SUCCESS holding [A,B,C].
                    PurchaseResult2<List<StorePurchaseData>> purchaseResultWrapper = new PurchaseResult2<List<StorePurchaseData>>(
                            PurchaseAction.STATUS_SUCCESS,
                            1,
                            "SUCCESS",
                            true,
                            list);
                    setPurchaseResult(purchaseResultWrapper);
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    LogHelper.w(name, "comsumeLisyAsyn error! code=" + statusCode + " errorMsg=" + errorMsg);
                    if(chain.listener != null){
                        chain.listener.consumeEnd(20041,
                                errorMsg,
                                null,
                                null);
                    }
                    // The chain keeps the handler's statusCode, while the listener sees 20041.
                    chain.finished(name, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg, null);
                }

                @Override
                public void onError(int statusCode, String errorMsg, Map<String, Object> data) {
                    LogHelper.w(name, "comsumeLisyAsyn error! code=" + statusCode + " errorMsg=" + errorMsg);
                    if(chain.listener != null){
                        chain.listener.consumeEnd(20041,
                                errorMsg,
                                null,
                                null);
                    }
                    chain.finished(name, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, data);
                }

                @Override
                public void onCancel() {
                    LogHelper.w(name, "comsumeLisyAsyn cancel!");
                    if(chain.listener != null){
                        chain.listener.consumeEnd(20041,
                                "CANCEL",
                                null,
                                null);
                    }
                    // Cancel has no handler code, so the chain gets -1.
                    chain.finished(name, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if(chain.listener != null){
                chain.listener.consumeEnd(20041,
                        e.toString(),
                        null,
                        null);
            }
            // Exceptions thrown while queryPurchaseRecords runs reach the listener as 20041 and
            // the chain as 20040.
            exceptionCallback(chain.contextRef.get(), chain, name, 20040, e);
        }
    }

    /**
     * Sets consume status 1 on each listed purchase. A null or empty list returns without changes.
     */
    private void markConsumed(List<StorePurchaseData> succList) {
        LogHelper.i(ACTION_NAME, "consumeSucc succList:" + StringUtils.objectToString((Object) succList));
        if(succList == null || succList.size() == 0){
            return;
        }
        for (StorePurchaseData purchase : succList) {
            purchase.setConsumeStatus(1);
        }
    }

    /**
     * Only logs: each failed purchase and its result are written between start and end markers,
     * and the map is left unchanged. A null or empty map logs nothing beyond the first line.
     */
    private void reportConsumeFailures(Map<StorePurchaseData, PurchaseResult2> failMap) {
        LogHelper.i(ACTION_NAME, "consumeFailed failMap:" + StringUtils.objectToString(failMap));
        if(failMap == null || failMap.size() <= 0){
            return;
        }

        Iterator<Map.Entry<StorePurchaseData, PurchaseResult2>> entries = failMap.entrySet().iterator();
        LogHelper.w(ACTION_NAME, name + " consume Faild data start!");
        while (entries.hasNext()) {
            Map.Entry<StorePurchaseData, PurchaseResult2> entry = entries.next();
            StorePurchaseData purchaseData = entry.getKey();
            PurchaseResult2 purchaseResult = entry.getValue();
            LogHelper.w(ACTION_NAME, "----------");
            LogHelper.w(ACTION_NAME, "StorePurchaseData = " + StringUtils.objectToString(purchaseData));
            LogHelper.w(ACTION_NAME, "purchaseResult = " + StringUtils.objectToString(purchaseResult));
        }
        LogHelper.w(ACTION_NAME, name + " consume Faild data end!");
    }

}
