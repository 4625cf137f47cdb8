/*
 * Listens to a store purchase flow and mirrors its progress into the local order cache held by
 * ResupplyPlugin. An order record is created before the server order id is requested. Product
 * details, the server order id, the delivery status and the consume status are then filled in as
 * their callbacks arrive. Failed init or product queries trigger resupplyByOrderInfo. Each tracked
 * stage and store error is sent to RiverDataMonitor with the order, transaction and store order
 * ids.
 */
package com.lanrato.riversdk.core.purchase.action.listener;

import android.content.Context;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.handler.TrackEventHandler;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.HashMap;
import java.util.Map;

public class AsyncPurchaseActionListener extends CustomPurchaseActionListener {

    public static final String LISTENER_TAG = "APActionListener";

    public AsyncPurchaseActionListener(Context context, PlatformInfo.Platform platform,
                                       PurchaseInfo purchaseInfo, BasePurchaseBusiness purchaseBusiness) {
        super(context, platform, purchaseInfo, purchaseBusiness);
        setActionName(LISTENER_TAG);
    }

    //获取SDK订单之前
    @Override
    public void getOrderIdStart(PurchaseInfo purchaseInfo, PurchaseProductDetails details) {
        super.getOrderIdStart(purchaseInfo, details);
        // The guard comes after super, so the base handling still runs for a null purchaseInfo.
        if (purchaseInfo == null) {
            return;
        }

        // The record starts with an empty order id, since the server id is not known yet;
        // getOrderIdEnd fills it in later.
        this.orderInfo = PayloadValidator.buildPurchaseModel("", purchaseInfo, details);
        ResupplyPlugin.getInstance().saveOrderInfo(orderInfo);
    }


    @Override
    public void initEnd(int errorCode, String errorMsg, PurchaseInfo purchaseInfo) {
        super.initEnd(errorCode, errorMsg, purchaseInfo);
        //初始化/查询商品数据失败，尝试补单
        if (errorCode != 1) {
            resupplyByOrderInfo();
        }
    }

    @Override
    public void queryProductEnd(int errorCode, String errorMsg, PurchaseProductDetails productDetails) {
        super.queryProductEnd(errorCode, errorMsg, productDetails);
        if (errorCode != 1 || productDetails == null) {
            //查询商品数据失败，尝试补单
            resupplyByOrderInfo();
        } else {
            //商品数据有更新
            if (productDetails.getProductId().equals(purchaseInfo.getProductId())) {
                if (this.orderInfo != null) {
                    this.orderInfo.setProductDetails(productDetails);
                }
                ResupplyPlugin.getInstance().updateProductDetails(purchaseInfo.getTransId(), productDetails.getProductId(), productDetails.getPriceMicros(), productDetails.getCurrencyCode());
            }
        }
    }

    @ApiMarker
    @Override
    public void getOrderIdEnd(int errorCode, String errorMsg, OrderInfo currentOrderInfo) {
        LogHelper.d("AsyncPurchaseActionListener", "getOrderIdEnd code=" + errorCode + " msg=" + errorMsg +
                " serverOrderInfo=" + currentOrderInfo);
        LogHelper.d(actionName, "getOrderIdEnd timestamp:" + ActivityUtils.getTimestamp());

        //购买已中止，不再处理后续回调
        if (hasError) {
            LogHelper.d(actionName, "getOrderIdEnd purchase was abort!!");
            return;
        }

        // When a local record exists, only the server's order id is copied in, keeping the locally
        // built product details; without one, the server's object is adopted as it is.
        if (this.orderInfo == null) {
            this.orderInfo = currentOrderInfo;
        } else if (currentOrderInfo != null) {
            this.orderInfo.setOrderId(currentOrderInfo.getOrderId());
        }

        // The cache is written only when both ids are non-empty. A record from getOrderIdStart
        // whose order id is still "" is not updated.
        if (this.orderInfo != null && StringUtils.isNotEmpty(this.orderInfo.getTransId())
                && StringUtils.isNotEmpty(this.orderInfo.getOrderId())) {
            ResupplyPlugin.getInstance().updateSdkOrderId(this.orderInfo.getTransId(), this.orderInfo.getOrderId());
        }


        trackStage("get_orderid_end");
        if (errorCode != 1) {
            reportStoreError(errorCode, errorMsg, "get_orderid_end");
        }
    }

    @Override
    protected void handleDeliverResult(int deliverResult) {
        // Without a store purchase record, the delivery result is ignored and the cache is left
        // unchanged.
        if (storePurchaseData != null) {
            updateOrderStatus(deliverResult);
            ResupplyPlugin.getInstance().updateOrderStatusOrInsert(orderInfo);
        }
    }


    @ApiMarker
    @Override
    public void consumeEnd(int errorCode, String errorMsg, StorePurchaseData storePurchaseData) {
        LogHelper.d("AsyncPurchaseActionListener", "consumeEnd code=" + errorCode + " msg=" + errorMsg +
                " purchaseData=" + storePurchaseData);
        LogHelper.d(actionName, "consumeEnd timestamp:" + ActivityUtils.getTimestamp());

        //更新消耗状态
        if (storePurchaseData != null) {
            // Only the consume status is copied from the callback's record onto the listener's own
            // record.
            this.storePurchaseData.setConsumeStatus(storePurchaseData.getConsumeStatus());
        }

        trackStage("consume_end");

        if (errorCode != 1) {
            //消耗失败，上报错误
            reportStoreError(errorCode, errorMsg, "consume_end");
        } else {
            // A missing order counts as -100, which is below 1, so its consume status is cached
            // rather than its entries removed.
            int deliverResult = orderInfo == null ? -100 : orderInfo.getStatus();
            //已通知发货则清除本地缓存，否则更新本地的消耗状态
            if (deliverResult >= 1) {
                hasError = true;
                //清空本地缓存
                ResupplyPlugin.getInstance().removeOrderAndPurData(this.storePurchaseData.getDeveloperPayload(), this.storePurchaseData.getOrderId());
            } else {
                ResupplyPlugin.getInstance().updateConsumeStatus(this.storePurchaseData);
            }
        }


    }


    @Override
    protected void trackStage(String stage) {
        Map<String, Object> ext = new HashMap<>();
        TrackEventHandler.addPurchaseParams(purchaseInfo, ext);
        ext.put("type", "google");
        ext.put("stage", stage);
        // Missing objects are logged as "", so every event carries all three id keys.
        ext.put("sdkOrderId", orderInfo == null ? "" : orderInfo.getOrderId());
        ext.put("sdkTransId", purchaseInfo == null ? "" : purchaseInfo.getTransId());
        ext.put("coOrderId", storePurchaseData == null ? "" : storePurchaseData.getOrderId());
        RiverDataMonitor.getInstance().trackEvent("custom_sdk_func", "store", ext);
    }


    @Override
    protected void reportPurchaseFailed(String statusCode, String errorCode, String errorMsg, String stage) {
        Map<String, Object> ext = new HashMap<>();
        // statusCode is already a String, so String.valueOf only changes a null into the text
        // "null".
        ext.put("statusCode", String.valueOf(statusCode));
        ext.put("errorCode", errorCode);
        ext.put("msg", errorMsg);
        ext.put("stage", stage);
        ext.put("sdkOrderId", orderInfo == null ? "" : orderInfo.getOrderId());
        ext.put("sdkTransId", purchaseInfo == null ? "" : purchaseInfo.getTransId());
        ext.put("coOrderId", storePurchaseData == null ? "" : storePurchaseData.getOrderId());

        RiverDataMonitor.getInstance().trackPurchaseFailed(purchaseInfo, platform, ext);
    }

}
