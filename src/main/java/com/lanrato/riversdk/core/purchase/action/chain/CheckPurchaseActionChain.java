/*
 * Chain for checking existing store purchases. After QueryPurchasesAction succeeds, the list it
 * returned becomes the input of the next action, and a missing or empty list ends the run as a
 * failure. Other steps follow the base ActionChain behaviour, and newChain keeps later callbacks
 * on this class.
 */
package com.lanrato.riversdk.core.purchase.action.chain;

import android.content.Context;

import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;

public class CheckPurchaseActionChain extends ActionChain {

    private static final String TAG = "CheckPurchaseActionChain";

    public CheckPurchaseActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config) {
        super(context, actions, index, handler, config);
    }

    public CheckPurchaseActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String flow) {
        super(context, actions, index, handler, config, flow);
    }

    @Override
    protected void proceedNext(String step, PurchaseResult2 result, Object nextParams) {
        switch(step) {
            case "QueryPurchasesAction":
                handleQueryPurchases(step, result, nextParams);
                break;
            default:
                super.proceedNext(step, result, nextParams);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void handleQueryPurchases(String step, PurchaseResult2 result, Object nextParams) {
        List<StorePurchaseData> purchases = null;
        try {
            // The cast is unchecked, so only a result that is not a List at all is caught here.
            // That case leaves purchases null, which is then treated as owning nothing.
            purchases = (List<StorePurchaseData>) result.getResult();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        if (purchases == null || purchases.size() == 0){
            // Calls the base failure handler directly with code 0 and no ext, so the run ends
            // through onFailure with code 0.
            super.handleCallbackFailed(step, 0, "you don't own any product.", null);
        } else {
            try {
                // Passes the purchase list to the action at startIndex, the one right after the
                // query.
                proceed(purchases);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected ActionChain newChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String indexFlow) {
        return new CheckPurchaseActionChain(contextRef.get(), actions, index, handler, config, indexFlow);
    }
}
