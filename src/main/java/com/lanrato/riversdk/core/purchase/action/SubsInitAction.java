/*
 * Checks with the handler whether subscriptions are available before a subscription purchase may
 * continue. The success callback reports initEnd with 1. It then proceeds with the untouched
 * params only when the handler's result equals CODE_SUCCESS; otherwise it finishes with failure
 * 20000 and a localized message. Failure, error, cancel and a thrown exception each report initEnd
 * with 20000 and end the chain.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;

import java.util.Map;

public class SubsInitAction extends PurchaseAction<Object, PurchaseResult2<Integer>> {
    public static final String ACTION_NAME = "SubsInitAction";

    public SubsInitAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, final Object params) {
        LogHelper.i(ACTION_NAME, "subsInit params:" + StringUtils.toLogString(params));
        // The cast is done after logging but before the try, so a non-ActionChain callback throws
        // out of run.
        final ActionChain chain = (ActionChain) callback;
        if (chain.listener != null) {
            chain.listener.initStart(chain.purchaseInfo);
        }
        try {
            chain.handler.queryStatus(chain.contextRef.get(), new PurchaseCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    if (chain.listener != null) {
                        // initEnd reports 1 even when subscriptions turn out to be unavailable,
                        // because the query itself worked; that case shows only in finished.
                        chain.listener.initEnd(1, "SUCCESS", chain.purchaseInfo);
                    }

                    if (result == PurchaseHandler.CODE_SUCCESS) { // 表示支持 subscription
                        // The original params are passed through unchanged to the next action.
                        chain.proceed(params);
                    } else {
                        String errorMsg = ResourceUtils.getString(chain.contextRef.get(), "r1_gp_subscriptions_are_not_available");
                        // Unavailability uses code 20000 with the localized text rather than
                        // anything from the handler.
                        chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20000, errorMsg, null);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    LogHelper.e(ACTION_NAME, "isSubscriptionsSupported onFailure code:" + errorCode + " msg:" + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.initEnd(20000, errorMsg, chain.purchaseInfo);
                    }
                    // The listener gets 20000 while finished receives the handler's own errorCode.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, errorCode, errorMsg, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg, Map<String, Object> extras) {
                    LogHelper.e(ACTION_NAME, "isSubscriptionsSupported onError code:" + errorCode + " msg:" + errorMsg);
                    if (chain.listener != null) {
                        chain.listener.initEnd(20000, errorMsg, chain.purchaseInfo);
                    }
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, errorCode, errorMsg, extras);
                }

                @Override
                public void onCancel() {
                    LogHelper.w(ACTION_NAME, "isSubscriptionsSupported onCancel");
                    if (chain.listener != null) {
                        chain.listener.initEnd(20000, "CANCEL", chain.purchaseInfo);
                    }
                    // Cancellation has no handler code, so -1 and "CANCEL" are used.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.initEnd(20000, e.toString(), chain.purchaseInfo);
            }
            // A thrown exception goes through the base exceptionCallback with code 20000.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20000, e);
        }
    }
}
