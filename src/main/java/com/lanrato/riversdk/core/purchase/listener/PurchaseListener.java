package com.lanrato.riversdk.core.purchase.listener;

import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;

/**
 * Checks a purchase against the unconsumed store purchases before it goes on.
 */
public interface PurchaseListener {

    /**
     * @return 0 to go on; any other code hands the chain to handleValidationError
     */
    int validate(PurchaseInfo purchaseInfo, List<StorePurchaseData> unConsume);

    /**
     * Must itself end or continue the chain.
     */
    void handleValidationError(int code, ActionChain chain, List<StorePurchaseData> unConsume);
}
