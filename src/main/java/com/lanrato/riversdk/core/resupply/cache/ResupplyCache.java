package com.lanrato.riversdk.core.resupply.cache;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.storage.ResupplyStorage;

/**
 * Null-guarded wrappers over ResupplyStorage. Missing arguments make writes do nothing and reads
 * return null, without error.
 */
public class ResupplyCache {

    public static void putOrderInfo(ResupplyStorage storage, OrderInfo info) {
        if (storage == null || info == null) {
            return;
        }

        storage.saveOrderInfo(info);
    }

    /**
     * Marked as worker-thread only. payload and status may be empty; only tag and orderId are
     * required.
     */
    @WorkerThread
    public static void putTaskInfo(ResupplyStorage storage, String tag, String orderId, String payload, String status) {
        if (storage == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(orderId)) {
            return;
        }

        storage.saveTaskInfo(tag, orderId, payload, status);
    }

    /**
     * An empty params string is dropped and does not clear stored params.
     */
    @WorkerThread
    public static void putTaskParam(ResupplyStorage storage, String tag, String params) {
        if (storage == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(params)) {
            return;
        }

        storage.saveTaskParams(tag, params);
    }

    public static void removeTask(ResupplyStorage storage, String tag) {
        if (storage == null || TextUtils.isEmpty(tag)) {
            return;
        }

        storage.removeTask(tag);
    }

    /**
     * A null result may mean missing arguments or that nothing is stored for the tag.
     */
    public static OrderInfo getOrderInfo(ResupplyStorage storage, String tag) {
        if (storage == null || TextUtils.isEmpty(tag)) {
            return null;
        }

        return storage.getOrderInfo(tag);
    }

    public static void updateTaskCount(ResupplyStorage storage, String orderId, int count) {
        if(storage == null || TextUtils.isEmpty(orderId)) return;
        storage.updateTaskCount(orderId, count);
    }

    public static OrderInfo getOrderInfoByKey(ResupplyStorage storage, String key, String value) {
        if (storage == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return null;
        }

        return storage.getOrderInfoByKey(key, value);
    }

    public static void putPurchaseData(ResupplyStorage storage, StorePurchaseData data) {
        if(storage == null || data == null) return;
        storage.savePurchaseData(data);
    }

    /**
     * Unlike updateOrderPayload, this does not check that the order id or developer payload is
     * non-empty.
     */
    public static void finishPurchase(ResupplyStorage storage, StorePurchaseData data) {
        if (storage == null || data == null) {
            return;
        }

        storage.updateOrderPayload(data.getOrderId(), data.getDeveloperPayload());
    }

    public static void updateOrderPayload(ResupplyStorage storage, String orderId, String payload) {
        // An empty payload is ignored, so it cannot be used to clear a stored payload.
        if (storage == null || TextUtils.isEmpty(orderId) || TextUtils.isEmpty(payload)) {
            return;
        }

        storage.updateOrderPayload(orderId, payload);
    }

    public static void putTaskCount(ResupplyStorage storage, String orderId, int maxCount) {
        if(storage == null || TextUtils.isEmpty(orderId)) return;
        storage.putTaskCount(orderId, maxCount);
    }

    public static StorePurchaseData getPurchaseData(ResupplyStorage storage, String orderId) {
        // !isNotEmpty means null or empty ids return null without touching storage.
        if (storage == null || !StringUtils.isNotEmpty(orderId)) {
            return null;
        }

        return storage.getPurchaseData(orderId);
    }

    public static void removePurchaseData(ResupplyStorage storage, String orderId) {
        if (storage == null || !StringUtils.isNotEmpty(orderId)) {
            return;
        }

        storage.removePurchaseData(orderId);
    }

}
