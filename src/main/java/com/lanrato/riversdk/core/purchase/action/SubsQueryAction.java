/*
 * Resolves subscription product details for the chain's product id and proceeds the chain with
 * them. Lookup goes in order: the in-memory cache, then a store query, then one repeat of that
 * query after a failure or error, then the file cache, and finally failure 20011. Details from a
 * successful store query are saved through ProductDetailsCache.save before proceeding. retryCount
 * is per-instance state that this code only ever increments, so a second run on the same instance
 * starts at 1 and goes straight to the file cache on failure.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.utils.ProductDetailsCache;

import java.util.Map;

public class SubsQueryAction extends PurchaseAction<Object, PurchaseResult2<PurchaseProductDetails>> {

    public static final String ACTION_NAME = "SubsQueryAction";
    /**
     * This is 0 until the first store failure; handleFailure reads it to decide between retrying
     * and falling back.
     */
    protected int retryCount;

    public SubsQueryAction(String name) {
        super(name);
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        LogHelper.i(ACTION_NAME, "querySubsInventory params:" + StringUtils.toLogString(params));
        final ActionChain chain = (ActionChain) callback;

        if (chain.listener != null) {
            // purchaseInfo must be non-null here; its product id keys the listener event and both
            // caches.
            chain.listener.queryProductStart(chain.purchaseInfo.getProductId());
        }

        // 先查询内存
        final PurchaseProductDetails details = ProductDetailsCache.getFromMemory(chain.purchaseInfo.getProductId());
        // A memory hit proceeds immediately, without querying the store or saving anything.
        if (details != null) {
            if (chain.listener != null) {
                chain.listener.queryProductEnd(1, "SUCCESS", details);
            }
            LogHelper.i(ACTION_NAME, "querySuccess get form memory productDetails=" + details.toString());
            chain.proceed(details);
        } else {
            // 内存中没找到再发起查询
            queryFromStore(chain);
        }
    }

    private void queryFromStore(final ActionChain chain) {
        try {
            // The first query and the single retry both enter here, so each callback may run twice
            // for one run.
            chain.handler.querySubscriptionDetails(chain.contextRef.get(), chain.purchaseInfo.getProductId(), new PurchaseCallback<PurchaseProductDetails>() {

                @Override
                public void onSuccess(PurchaseProductDetails productDetails) {
                    LogHelper.w(ACTION_NAME, "subsQuery onSuccess!!productDetails=" + StringUtils.toLogString(productDetails));
                    handleDetails(chain, productDetails);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    String logMsg = errorMsg + " retryTimes=" + retryCount;
                    LogHelper.w(ACTION_NAME, "querySubsInventory onFailure[" + chain.purchaseInfo.getProductId() + "] statusCode = " + errorCode + " errorMsg = " + logMsg);

                    // onFailure and onError share handleFailure; extras from onError are dropped.
                    handleFailure(chain, errorCode, errorMsg);
                }

                @Override
                public void onError(int errorCode, String errorMsg, Map<String, Object> extras) {
                    String logMsg = errorMsg + " retryTimes=" + retryCount;
                    LogHelper.w(ACTION_NAME, "querySubsInventory onError[" + chain.purchaseInfo.getProductId() + "] statusCode = " + errorCode + " errorMsg = " + logMsg);
                    handleFailure(chain, errorCode, errorMsg);
                }

                @Override
                public void onCancel() {
                    LogHelper.w(ACTION_NAME, "subsQuery onCancel!!");
                    if (chain.listener != null) {
                        chain.listener.queryProductEnd(20011, "CANCEL", null);
                    }
                    // A cancel finishes at once, with no retry and no cache fallback.
                    chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (chain.listener != null) {
                chain.listener.queryProductEnd(20011, e.toString(), null);
            }
            // A thrown exception is not retried and does not consult the file cache.
            exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20011, e);
        }
    }

    protected void handleFailure(final ActionChain chain, int errorCode, String errorMsg) {
        // Example: the first failure moves retryCount from 0 to 1 and queries again. A second
        // failure finds 1, tries the file cache, and if that is empty finishes with a message such
        // as "timeout(1)".
        if (retryCount == 0) {
            retryCount++;
            LogHelper.i(ACTION_NAME, "subsQueryFailure retry again!!");
            queryFromStore(chain);
        } else {
            // The file copy is only used after the retry has also failed, and it is not written
            // back to memory here.
            PurchaseProductDetails productDetails = ProductDetailsCache.getFromFile(chain.contextRef.get().getApplicationContext(), chain.purchaseInfo.getProductId());
            if (productDetails != null) {
                LogHelper.i(ACTION_NAME, "subsQueryFailure use cache productDetails=" + productDetails.toString());
                if (chain.listener != null) {
                    chain.listener.queryProductEnd(1, "SUCCESS", productDetails);
                }
                chain.proceed(productDetails);
            } else {
                // This bracketed form is only logged; the listener gets the raw errorMsg.
                String msg = "[ code = " + errorCode + " ] " + errorMsg;
                LogHelper.w(ACTION_NAME, "querySubsInventory onError msg = " + msg);
                if (chain.listener != null) {
                    chain.listener.queryProductEnd(20011, errorMsg, null);
                }
                chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, errorCode, errorMsg + "(" + retryCount + ")", null);
            }
        }
    }

    private void handleDetails(ActionChain chain, PurchaseProductDetails productDetails) {
        // A null result from a successful callback fails at once, with no retry and no file-cache
        // fallback.
        if (productDetails == null) {
            if (chain.listener != null) {
                chain.listener.queryProductEnd(20011, "query subs inventory error! productDetails is null", null);
            }
            LogHelper.w(ACTION_NAME, "query subs inventory error! productDetails is null");
            chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20011, "query subs inventory error! productDetails is null(" + retryCount + ")", null);
            return;
        }

        if (chain.listener != null) {
            chain.listener.queryProductEnd(1, "SUCCESS", productDetails);
        }
        LogHelper.i(ACTION_NAME, "subsQuerySuccess retryTimes=" + retryCount + " productDetails=" + productDetails.toString());
        // The details are saved under the product id before proceeding, using the application
        // context.
        ProductDetailsCache.save(chain.contextRef.get().getApplicationContext(), chain.purchaseInfo.getProductId(), productDetails);
        chain.proceed(productDetails);
    }
}
