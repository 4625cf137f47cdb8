/*
 * Shared base for purchase presenters: subclasses implement purchase, while this class supplies
 * empty lifecycle hooks and a busy flag. It also has static helpers that turn a PurchaseInfo plus
 * extra ids into the string map sent to a FailureCallback. Results go to the callback as
 * onResult(code, map): errors pass their own code, success always passes 1. Both maps share the
 * same id keys so callers can read either the same way. The error map alone carries "ext".
 */
package com.lanrato.riversdk.core.purchase.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.activity.LifecycleListener;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.purchase.dao.PurchaseDao;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePurchasePresenter implements LifecycleListener {
    public static final String LOG_TAG = "BasePurchasePresenter";
    /**
     * Not final, which is why isProcessing and setProcessing check it for null.
     */
    protected AtomicBoolean busy = new AtomicBoolean(false);
    protected final PurchaseDao purchaseDao = new PurchaseDao();

    public abstract void purchase(Activity activity, Bundle bundle, SDKCallback sdkCallback);

    /**
     * Does nothing when failureCallback is null. Otherwise it forwards code with the map built
     * by getErrorCallbackParams.
     */
    public static void notifyError(PurchaseInfo purchaseInfo, int code, String msg, Map<String, Object> map, FailureCallback failureCallback) {
        if (failureCallback != null) {
            failureCallback.onResult(code, BasePurchasePresenter.getErrorCallbackParams(purchaseInfo, msg, map));
        }
    }

    public static void notifySuccess(PurchaseInfo purchaseInfo, String msg, Bundle bundle, FailureCallback failureCallback) {
        if (failureCallback != null) {
            // Success is always reported with code 1; with a null msg the map has no "msg" key.
            failureCallback.onResult(1, BasePurchasePresenter.getSuccCallbackParams(purchaseInfo, msg, bundle));
        }
    }

    /**
     * Returns the message unchanged; PurchasePresenter overrides it to pull out a bracketed part.
     */
    public String parseMessage(String message) {
        return message;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean isProcessing() {
        // Reports false when busy is null, as if nothing were running.
        if (busy != null) {
            return busy.get();
        }
        return false;
    }

    public void setProcessing(boolean processing) {
        if (busy != null) {
            busy.set(processing);
        }
    }

    public void startProcessing() {
        // Only sets the flag; nothing in this class clears it, so callers must call
        // setProcessing(false) when done.
        setProcessing(true);
    }

    @ApiMarker
    public static Map<String, String> getErrorCallbackParams(PurchaseInfo purchaseInfo, String msg, Map<String, Object> map) {
        LogHelper.d(LOG_TAG, "getErrorCallbackParams purchaseInfo=" + purchaseInfo + " msg=" + msg + " ext=" + map);
        Map<String, String> hashMap = new HashMap<String, String>();
        // "msg" is added only when non-empty; every other key is always present.
        if (StringUtils.isNotEmpty(msg)) {
            hashMap.put("msg", msg);
        }
        String sdkTransId = "";
        String sdkOrderId = "";
        String coOrderId = "";
        String productId = "";
        String cpProductId = "";
        String cpOrderId = "";
        String ext = "";
        if (map != null && map.size() > 0) {
            // Values are Objects and go through toString; a missing or null entry becomes "".
            sdkOrderId = map.get("SDK_ORDER_ID") == null ? "" : map.get("SDK_ORDER_ID").toString();
            coOrderId = map.get("CO_ORDER_ID") == null ? "" : map.get("CO_ORDER_ID").toString();
            ext = map.get("EXT_MSG") == null ? "" : map.get("EXT_MSG").toString();
        }
        if (purchaseInfo != null) {
            // These getters can return null, e.g. productId when never set, and HashMap stores the
            // null, so a key can map to null despite the "" starting values.
            productId = purchaseInfo.getProductId();
            cpProductId = purchaseInfo.getCpProductId();
            cpOrderId = purchaseInfo.getCpOrderId();
            sdkTransId = purchaseInfo.getTransId();
        }
        hashMap.put("sdkTransId", sdkTransId);
        hashMap.put("sdkOrderId", sdkOrderId);
        hashMap.put("coOrderId", coOrderId);
        hashMap.put("cpOrderId", cpOrderId);
        hashMap.put("productId", productId);
        hashMap.put("cpProductId", cpProductId);
        // Only the error map carries "ext", taken from the EXT_MSG entry.
        hashMap.put("ext", ext);
        return hashMap;
    }

    @ApiMarker
    public static Map<String, String> getSuccCallbackParams(PurchaseInfo purchaseInfo, String msg, Bundle bundle) {
        LogHelper.d(LOG_TAG, "getSuccCallbackParams purchaseInfo=" + purchaseInfo + " msg=" + msg + " ext=" + bundle);
        Map<String, String> hashMap = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(msg)) {
            hashMap.put("msg", msg);
        }
        String sdkTransId = "";
        String sdkOrderId = "";
        String coOrderId = "";
        String productId = "";
        String cpProductId = "";
        String cpOrderId = "";
        if (bundle != null && bundle.size() > 0) {
            // getString with a default gives "" when the key is missing, its value is null or it
            // is not a String.
            sdkOrderId = bundle.getString("SDK_ORDER_ID", "");
            coOrderId = bundle.getString("CO_ORDER_ID", "");
        }
        if (purchaseInfo != null) {
            productId = purchaseInfo.getProductId();
            cpProductId = purchaseInfo.getCpProductId();
            cpOrderId = purchaseInfo.getCpOrderId();
            sdkTransId = purchaseInfo.getTransId();
        }
        hashMap.put("sdkTransId", sdkTransId);
        hashMap.put("sdkOrderId", sdkOrderId);
        hashMap.put("coOrderId", coOrderId);
        hashMap.put("cpOrderId", cpOrderId);
        hashMap.put("productId", productId);
        hashMap.put("cpProductId", cpProductId);
        return hashMap;
    }
}
