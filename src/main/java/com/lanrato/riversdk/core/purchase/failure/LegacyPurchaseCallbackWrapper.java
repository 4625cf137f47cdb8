/*
 * Deprecated variant of the purchase callback wrapper that forwards each event to the wrapped
 * callback with its original code, because all four overrides skip the parent's private code
 * mapping. Failure, cancel and error call releaseSession before forwarding. Cancel stays an
 * onCancel call rather than becoming onError, and success passes straight through.
 */
package com.lanrato.riversdk.core.purchase.failure;

import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;

import java.util.Map;

@Deprecated
public class LegacyPurchaseCallbackWrapper extends PurchaseCallbackWrapper {

    public LegacyPurchaseCallbackWrapper(ActionChain chain, PurchaseCallback cb) {
        // The two-argument parent constructor leaves session null, so the inherited releaseSession
        // and success handling finish no session for these instances.
        super(chain, cb);
    }


    @Override
    public void onFailure(int code, String msg) {
        releaseSession(code, msg, null);
        if (callback != null) {
            callback.onFailure(code, msg);
        }

    }

    @Override
    public void onCancel() {
        releaseSession(-1, "取消", null);
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onSuccess(Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onError(int statusCode, String msg, Map otherExt) {

        releaseSession(statusCode, msg, otherExt);

        if (callback != null) {
            callback.onError(statusCode, msg, otherExt);
        }
    }


}
