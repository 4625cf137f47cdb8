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

/**
 * Base for purchase presenters. The lifecycle callbacks are empty, so a subclass overrides only
 * the ones it needs. busy marks a purchase in flight.
 */
public abstract class BasePurchasePresenter implements LifecycleListener {
    public static final String LOG_TAG = "BasePurchasePresenter";
    protected AtomicBoolean busy = new AtomicBoolean(false);
    protected final PurchaseDao purchaseDao = new PurchaseDao();

    public abstract void purchase(Activity activity, Bundle bundle, SDKCallback sdkCallback);

    /**
     * Does nothing when failureCallback is null. Otherwise it forwards code i with the map built
     * by getErrorCallbackParams.
     */
    public static void notifyError(PurchaseInfo purchaseInfo, int i, String str, Map<String, Object> map, FailureCallback failureCallback) {
        if (failureCallback != null) {
            failureCallback.onResult(i, BasePurchasePresenter.getErrorCallbackParams(purchaseInfo, str, map));
        }
    }

    /**
     * Success always goes out as code 1, through the same onResult used for errors. A null
     * callback means no report.
     */
    public static void notifySuccess(PurchaseInfo purchaseInfo, String str, Bundle bundle, FailureCallback failureCallback) {
        if (failureCallback != null) {
            failureCallback.onResult(1, BasePurchasePresenter.getSuccCallbackParams(purchaseInfo, str, bundle));
        }
    }

    /**
     * By default the message is returned unchanged; subclasses may extract part of it.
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

    /**
     * busy is protected and not final, so a subclass could replace or null it. A null flag reads
     * as not processing, and setProcessing then does nothing.
     */
    public boolean isProcessing() {
        if (busy != null) {
            return busy.get();
        }
        return false;
    }

    public void setProcessing(boolean z) {
        if (busy != null) {
            busy.set(z);
        }
    }

    public void startProcessing() {
        setProcessing(true);
    }

    @ApiMarker
    public static Map<String, String> getErrorCallbackParams(PurchaseInfo purchaseInfo, String str, Map<String, Object> map) {
        LogHelper.d(LOG_TAG, "getErrorCallbackParams purchaseInfo=" + purchaseInfo + " msg=" + str + " ext=" + map);
        Map<String, String> hashMap = new HashMap<String, String>();
        // "msg" is present only for a non-empty message. Every other key below is always present.
        if (StringUtils.isNotEmpty(str)) {
            hashMap.put("msg", str);
        }
        String str2 = "";
        String str3 = "";
        String str4 = "";
        String str5 = "";
        String str6 = "";
        String str7 = "";
        String str8 = "";
        // Keys missing from the map give "". Values from the purchaseInfo getters are put as
        // returned and may be null.
        if (map != null && map.size() > 0) {
            str3 = map.get("SDK_ORDER_ID") == null ? "" : map.get("SDK_ORDER_ID").toString();
            str4 = map.get("CO_ORDER_ID") == null ? "" : map.get("CO_ORDER_ID").toString();
            str8 = map.get("EXT_MSG") == null ? "" : map.get("EXT_MSG").toString();
        }
        if (purchaseInfo != null) {
            str5 = purchaseInfo.getProductId();
            str6 = purchaseInfo.getCpProductId();
            str7 = purchaseInfo.getCpOrderId();
            str2 = purchaseInfo.getTransId();
        }
        hashMap.put("sdkTransId", str2);
        hashMap.put("sdkOrderId", str3);
        hashMap.put("coOrderId", str4);
        hashMap.put("cpOrderId", str7);
        hashMap.put("productId", str5);
        hashMap.put("cpProductId", str6);
        hashMap.put("ext", str8);
        return hashMap;
    }

    @ApiMarker
    public static Map<String, String> getSuccCallbackParams(PurchaseInfo purchaseInfo, String str, Bundle bundle) {
        LogHelper.d(LOG_TAG, "getSuccCallbackParams purchaseInfo=" + purchaseInfo + " msg=" + str + " ext=" + bundle);
        Map<String, String> hashMap = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(str)) {
            hashMap.put("msg", str);
        }
        String str2 = "";
        String str3 = "";
        String str4 = "";
        String str5 = "";
        String str6 = "";
        String str7 = "";
        // Unlike the error map there is no "ext" entry. Absent bundle keys give "".
        if (bundle != null && bundle.size() > 0) {
            str3 = bundle.getString("SDK_ORDER_ID", "");
            str4 = bundle.getString("CO_ORDER_ID", "");
        }
        if (purchaseInfo != null) {
            str5 = purchaseInfo.getProductId();
            str6 = purchaseInfo.getCpProductId();
            str7 = purchaseInfo.getCpOrderId();
            str2 = purchaseInfo.getTransId();
        }
        hashMap.put("sdkTransId", str2);
        hashMap.put("sdkOrderId", str3);
        hashMap.put("coOrderId", str4);
        hashMap.put("cpOrderId", str7);
        hashMap.put("productId", str5);
        hashMap.put("cpProductId", str6);
        return hashMap;
    }
}
