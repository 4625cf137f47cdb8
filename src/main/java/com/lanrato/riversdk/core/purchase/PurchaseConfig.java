/*
 * Read-only view of one purchase request as an action chain passes it along. It holds the target
 * store, the request data, the flow, the result callback, the step hooks, the pre-purchase
 * validator and the init-skip flag. markFinished is its only mutating call.
 */
package com.lanrato.riversdk.core.purchase;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.listener.PurchaseListener;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

/**
 * What an action chain reads from the purchase request ({@link PurchaseAction}).
 */
public interface PurchaseConfig {

    PlatformInfo.Platform getPlatform();

    PurchaseInfo getPurchaseInfo();

    PurchaseFlow getFlow();

    PurchaseCallback getCallback();

    PurchaseHistoryListener getInterceptor();

    PurchaseListener getListener();

    boolean isSkipInit();

    void markFinished();
}
