/*
 * Static guard layer over a ResupplyStorage. Each method first checks that the storage and the key
 * arguments are present. If they are not, it returns without touching storage, or returns null for
 * lookups; otherwise it forwards to the matching storage call. Order info, product details, sdk
 * order ids and order status are keyed by transId. Purchase data, payload and consume status are
 * keyed by order id. No state is held here: all persistence lives in the storage passed in.
 */
package com.lanrato.riversdk.core.resupply.cache;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.storage.ResupplyStorage;

public class ResupplyCache {

    /**
     * Stores the whole OrderInfo; a null info is dropped, and which key it is filed under is
     * decided by saveOrderInfo.
     */
    public static void putOrderInfo(ResupplyStorage storage, OrderInfo info) {
        if (storage == null || info == null) {
            return;
        }

        storage.saveOrderInfo(info);
    }

    /**
     * Marked as worker-thread only. priceMicros and currencyCode may be empty; only transId and
     * productId are required.
     */
    @WorkerThread
    public static void putProductDetails(ResupplyStorage storage, String transId, String productId, String priceMicros, String currencyCode) {
        if (storage == null || TextUtils.isEmpty(transId) || TextUtils.isEmpty(productId)) {
            return;
        }

        storage.saveProductDetails(transId, productId, priceMicros, currencyCode);
    }

    /**
     * An empty sdkOrderId is dropped and does not clear the stored one.
     */
    @WorkerThread
    public static void putSdkOrderId(ResupplyStorage storage, String transId, String sdkOrderId) {
        if (storage == null || TextUtils.isEmpty(transId) || TextUtils.isEmpty(sdkOrderId)) {
            return;
        }

        storage.saveSdkOrderId(transId, sdkOrderId);
    }

    /**
     * Missing storage or an empty transId makes this a no-op, so the caller gets no signal whether
     * anything was removed.
     */
    public static void removeOrderInfo(ResupplyStorage storage, String transId) {
        if (storage == null || TextUtils.isEmpty(transId)) {
            return;
        }

        storage.removeOrderInfo(transId);
    }

    /**
     * A null result may mean missing arguments or that nothing is stored for the transId.
     */
    public static OrderInfo getOrderInfo(ResupplyStorage storage, String transId) {
        if (storage == null || TextUtils.isEmpty(transId)) {
            return null;
        }

        return storage.getOrderInfo(transId);
    }

    /**
     * The status value is passed through unchecked; only the order id must be non-empty.
     */
    public static void updateConsumeStatus(ResupplyStorage storage, String orderId, int consumeStatus) {
        if(storage == null || TextUtils.isEmpty(orderId)) return;
        storage.updateConsumeStatus(orderId, consumeStatus);
    }

    /**
     * Looks an order up by product id plus time instead of by transId; both must be non-empty,
     * else null is returned.
     */
    public static OrderInfo getOrderInfoByKey(ResupplyStorage storage, String productId, String time) {
        if (storage == null || TextUtils.isEmpty(productId) || TextUtils.isEmpty(time)) {
            return null;
        }

        return storage.getOrderInfoByKey(productId, time);
    }

    public static void putPurchaseData(ResupplyStorage storage, StorePurchaseData data) {
        if(storage == null || data == null) return;
        storage.savePurchaseData(data);
    }

    /**
     * Writes the developer payload carried in the purchase data onto the order with the same id.
     * Only storage and data are checked, so an empty id or payload still reaches storage here,
     * unlike updateOrderPayload.
     */
    public static void finishPurchase(ResupplyStorage storage, StorePurchaseData data) {
        if (storage == null || data == null) {
            return;
        }

        storage.updateOrderPayload(data.getOrderId(), data.getDeveloperPayload());
    }

    public static void updateOrderPayload(ResupplyStorage storage, String orderId, String payload) {
        if (storage == null || TextUtils.isEmpty(orderId) || TextUtils.isEmpty(payload)) {
            return;
        }

        storage.updateOrderPayload(orderId, payload);
    }

    /**
     * The status int is not range-checked; any value reaches storage once the transId is
     * non-empty.
     */
    public static void putOrderStatus(ResupplyStorage storage, String transId, int status) {
        if(storage == null || TextUtils.isEmpty(transId)) return;
        storage.putOrderStatus(transId, status);
    }

    /**
     * Emptiness is judged by StringUtils.isNotEmpty here rather than TextUtils; an id that fails
     * it returns null, the same as nothing stored.
     */
    public static StorePurchaseData getPurchaseData(ResupplyStorage storage, String orderId) {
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
