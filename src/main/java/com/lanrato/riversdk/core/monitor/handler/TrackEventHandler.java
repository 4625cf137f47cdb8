/*
 * Copies eight fields of a purchase into an event's data map under fixed keys for the purchase
 * events.
 */
package com.lanrato.riversdk.core.monitor.handler;

import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import java.util.Map;

/**
 * Adds a purchase's fields to a tracked event's data.
 */
public class TrackEventHandler {

    /**
     * Changes data in place and replaces same-named keys; info must be non-null.
     */
    public static void addPurchaseParams(PurchaseInfo info, Map<String, Object> data) {
        data.put("productId", info.getProductId());
        data.put("cpProductId", info.getCpProductId());
        data.put("cpOrderId", info.getCpOrderId());
        data.put("serverId", info.getServerId());
        data.put("roleId", info.getRoleId());
        data.put("roleLevel", info.getRoleLevel());
        data.put("purchaseType", info.getPurchaseType());
        data.put("channelSource", info.getChannelSource());
    }
}
