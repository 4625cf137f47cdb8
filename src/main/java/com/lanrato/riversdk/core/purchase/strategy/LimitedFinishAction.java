/*
 * Chain action that ends a blocked limited purchase by reporting error 20080 with
 * "LIMITED_PURCHASE_CANCEL" to the chain. It expects the callback to be an ActionChain and the
 * data to be a list of store purchases.
 */
package com.lanrato.riversdk.core.purchase.strategy;

import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;

public class LimitedFinishAction extends PurchaseAction {


    public static final String FINISH_ACTION_NAME = "FinishAction";

    public LimitedFinishAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback actionCallback, Object data) {
        // Any other data type is cast here and fails only when used, while a callback that is not
        // an ActionChain throws ClassCastException.
        cancelPurchase(actionCallback,  (List<StorePurchaseData>) data);
    }

    /**
         * 	Cancel purchases because of product restrictions
         * @param actionCallback the action chain to notify
         * @param storePurchaseDatas unconsumed purchases
         */
    public void cancelPurchase(ActionCallback actionCallback, List<StorePurchaseData> storePurchaseDatas) {
        ((ActionChain)actionCallback).notifyError(20080, "LIMITED_PURCHASE_CANCEL", null);

    }
}
