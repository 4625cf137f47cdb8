/*
 * Turns each stage of a store purchase flow into a tracking event and keeps the resupply records
 * in step with it. The purchase business calls the start and end hooks in flow order. Each hook
 * logs, then calls trackStage with a stage name, and some successful end hooks save order info,
 * store purchase data or consume status through the ResupplyPlugin singleton. The fields orderInfo
 * and storePurchaseData are shared between hooks: getOrderIdEnd and inAppPurchaseEnd set them, and
 * deliverStart and handleDeliverResult read them, so the deliver hooks depend on those earlier
 * calls on the same instance. Failure codes on the query, consume and deliver paths go through
 * reportStoreError, which sends an SDK callback and also tracks a purchase-failed monitor event.
 */
package com.lanrato.riversdk.core.purchase.action.listener;

import android.content.Context;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.result.purchase.PurchaseCallbackResult;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.handler.TrackEventHandler;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.listener.sender.CallbackSender;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CustomEvent埋点工具
 */
public class CustomPurchaseActionListener extends PurchaseHistoryListener {

    /**
     * Default value of actionName, which is the tag on every hook's timestamp log line.
     */
    public static final String LISTENER_NAME = "CPActionListener";

    /**
     * Log tag for the timestamp lines; subclasses can replace it through setActionName.
     */
    protected String actionName;
    protected Context context;
    /**发送SDK消息 */
    protected CallbackSender callbackSender;

    protected PlatformInfo.Platform platform;
    protected BasePurchaseBusiness delegate;
    protected PurchaseInfo purchaseInfo;
    /**
     * Set to true when init, product query, order or in-app purchase ends with a code other than
     * 1, on every resupplyEnd, and when a consumed and delivered order is removed.
     */
    protected boolean hasError = false;
    /**
     * Captured by getOrderIdEnd whatever its code, then its status is rewritten by
     * updateOrderStatus; while null, tracking sends an empty sdkOrderId.
     */
    protected OrderInfo orderInfo;
    /**
     * Captured by inAppPurchaseEnd whatever its code; handleDeliverResult does nothing while this
     * is null.
     */
    protected StorePurchaseData storePurchaseData;

    public CustomPurchaseActionListener(Context context, PlatformInfo.Platform platform, PurchaseInfo purchaseInfo, BasePurchaseBusiness delegate) {
        this.context = context;
        this.platform = platform;
        this.purchaseInfo = purchaseInfo;
        this.delegate = delegate;
        // One sender per listener, used by reportStoreError to deliver failure callbacks.
        this.callbackSender = new CallbackSender(context, null);
        // Sets the default tag before any hook can log.
        setActionName(LISTENER_NAME);
    }

    protected void setActionName(String actionName) {
        this.actionName = actionName;
    }

    @ApiMarker
    @Override
    public void initStart(PurchaseInfo purchaseInfo) {
        LogHelper.d("CustomPurchaseActionListener", "initStart purchaseInfo="+purchaseInfo);
        LogHelper.d(actionName, "initStart timestamp:" + ActivityUtils.getTimestamp());

        // Replaces the stored purchase so that later trackStage calls attach this purchase's
        // parameters.
        this.purchaseInfo = purchaseInfo;
        trackStage("init_start");
        // Asks the resupply plugin to refresh its undelivered records each time initialization
        // starts.
        ResupplyPlugin.getInstance().refreshUndelivered();
    }

    @ApiMarker
    @Override
    public void initEnd(int statusCode, String msg, PurchaseInfo purchaseInfo) {
        LogHelper.d("CustomPurchaseActionListener", "initEnd code="+statusCode+ " msg="+msg+" purchaseInfo="+purchaseInfo);
        LogHelper.d(actionName, "initEnd timestamp:" + ActivityUtils.getTimestamp());

        this.purchaseInfo = purchaseInfo;
        // Code 1 means success here; other codes are not tracked or reported and only set
        // hasError.
        if (statusCode == 1) {
            trackStage("init_end");
        } else{
            hasError = true;
        }
    }

    @ApiMarker
    @Override
    public void queryPurchaseStart(PurchaseInfo purchaseInfo) {
        LogHelper.d("CustomPurchaseActionListener", "queryPurchaseStart purchaseInfo="+purchaseInfo);
        LogHelper.d(actionName, "queryPurchaseStart timestamp:" + ActivityUtils.getTimestamp());

        this.purchaseInfo = purchaseInfo;
        trackStage("query_purchase_start");
    }

    @ApiMarker
    @Override
    public void queryPurchaseEnd(int statusCode, String msg, List<StorePurchaseData> storePurchaseDatas) {
        LogHelper.d("CustomPurchaseActionListener", "queryPurchaseEnd code="+statusCode+ " msg="+msg+" storePurchaseDatas="+storePurchaseDatas);
        LogHelper.d(actionName, "queryPurchaseEnd timestamp:" + ActivityUtils.getTimestamp());

        // Unlike init_end, this stage is tracked on failure too, and the failure is also reported.
        trackStage("query_purchase_end");
        if (statusCode != 1) {
            reportStoreError(statusCode, msg, "query_purchase_end");
        }

        // A null or empty list queues nothing.
        if (storePurchaseDatas != null && storePurchaseDatas.size() > 0) {
            List<StorePurchaseData> resupplyList = new ArrayList<>();

            // 去除预注册商品
            String preRegisterProductId = PayloadValidator.loadPreRegisterId(context);
            // Walks backwards so that remove(i) does not shift entries still to be visited.
            // Example: [A, P, B] with P as the pre-register id: i=2 keeps B, i=1 removes P, i=0
            // keeps A, giving [A, B]. The removal changes the caller's list itself.
            for(int i = storePurchaseDatas.size()-1; i >= 0; i--) {
                if (storePurchaseDatas.get(i).getProductId().equals(preRegisterProductId)){
                    storePurchaseDatas.remove(i);
                }
            }
            resupplyList.addAll(storePurchaseDatas);

            // If every purchase was the pre-register product, no resupply tasks are added.
            if (resupplyList.size() > 0){
                ResupplyPlugin.getInstance().addTasks(resupplyList);
            }
        }
    }

    @ApiMarker
    @Override
    public void queryProductStart(String productId) {
        LogHelper.d("CustomPurchaseActionListener", "queryProductStart productId="+productId);
        LogHelper.d(actionName, "queryProductStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("query_product_start");
    }

    @ApiMarker
    @Override
    public void queryProductEnd(int code, String msg, PurchaseProductDetails productDetails) {
        LogHelper.d("CustomPurchaseActionListener", "queryProductEnd code="+code+ " msg="+msg+" productDetails="+productDetails);
        LogHelper.d(actionName, "queryProductEnd timestamp:" + ActivityUtils.getTimestamp());

        // Code 1 is tracked; any other code only sets hasError.
        if (code == 1) {
            trackStage("query_product_end");
        } else{
            hasError = true;
        }
    }

    @ApiMarker
    @Override
    public void getOrderIdStart(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails) {
        LogHelper.d("CustomPurchaseActionListener", "getOrderIdStart purchaseInfo="+purchaseInfo+" productDetails="+productDetails);
        LogHelper.d(actionName, "getOrderIdStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("get_orderid_start");
    }

    @ApiMarker
    @Override
    public void getOrderIdEnd(int code, String msg, OrderInfo orderInfo) {
        LogHelper.d("CustomPurchaseActionListener", "getOrderIdEnd code="+code+ " msg="+msg+" orderInfo="+orderInfo);
        LogHelper.d(actionName, "getOrderIdEnd timestamp:" + ActivityUtils.getTimestamp());

        // Stored even on failure so that later events still carry its order id. It is saved for
        // resupply only when the code is 1 and it is non-null.
        this.orderInfo = orderInfo;
        if (code == 1) {
            trackStage("get_orderid_end");
            if (orderInfo != null) {
                ResupplyPlugin.getInstance().saveOrderInfo(orderInfo);
            }
        } else{
            hasError = true;
        }
    }

    @ApiMarker
    @Override
    public void inAppPurchaseStart(OrderInfo orderInfo) {
        LogHelper.d("CustomPurchaseActionListener", "inAppPurchaseStart orderInfo="+orderInfo);
        LogHelper.d(actionName, "inAppPurchaseStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("inapp_purchase_start");
    }

    @ApiMarker
    @Override
    public void inAppPurchaseEnd(int statusCode, String msg, StorePurchaseData storePurchaseData) {
        LogHelper.d("CustomPurchaseActionListener", "inAppPurchaseEnd code="+statusCode+ " msg="+msg+" storePurchaseData="+storePurchaseData);
        LogHelper.d(actionName, "inAppPurchaseEnd timestamp:" + ActivityUtils.getTimestamp());
        // Stored before the code check, so deliverStart can match against it even after a failed
        // purchase.
        this.storePurchaseData = storePurchaseData;

        if (statusCode == 1) {
            trackStage("inapp_purchase_end");
            if (storePurchaseData != null) {
                ResupplyPlugin.getInstance().saveStorePurchaseData(storePurchaseData);
            }

        } else{
            hasError = true;
        }
    }

    @ApiMarker
    @Override
    public void consumeStart(StorePurchaseData storePurchaseData) {
        LogHelper.d("CustomPurchaseActionListener", "consumeStart storePurchaseData="+storePurchaseData);
        LogHelper.d(actionName, "consumeStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("consume_start");
    }

    @ApiMarker
    @Override
    public void consumeEnd(int code, String msg, StorePurchaseData storePurchaseData) {
        LogHelper.d("CustomPurchaseActionListener", "consumeEnd code="+code+ " msg="+msg+" storePurchaseData="+storePurchaseData);
        LogHelper.d(actionName, "consumeEnd timestamp:" + ActivityUtils.getTimestamp());

        // consume_end is tracked on both success and failure.
        trackStage("consume_end");
        if (code != 1) {
            reportStoreError(code, msg, "consume_end");
        }else{
            // On success the passed purchase must be non-null. It is marked consumed (1) and
            // persisted, and handleDeliverResult later checks this flag on the stored purchase
            // data.
            storePurchaseData.setConsumeStatus(1);
            ResupplyPlugin.getInstance().updateConsumeStatus(storePurchaseData);
        }
    }

    @ApiMarker
    @Override
    public void consumeStart(List<StorePurchaseData> storePurchaseDatas) {
        LogHelper.d("CustomPurchaseActionListener", "consumeStart storePurchaseDatas="+storePurchaseDatas);
        LogHelper.d(actionName, "consumeListStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("consume_start");
    }

    /**
     * Batch variant; unConsumeMap is used only in the log line, and only succList is persisted.
     */
    @ApiMarker
    @Override
    public void consumeEnd(int code, String msg, List<StorePurchaseData> succList, Map<StorePurchaseData, PurchaseResult2> unConsumeMap) {
        LogHelper.d("CustomPurchaseActionListener", "consumeEnd code="+code+ " msg="+msg+" succList="+succList + " unConsumeMap="+unConsumeMap);
        LogHelper.d(actionName, "consumeListEnd timestamp:" + ActivityUtils.getTimestamp());

        trackStage("consume_end");
        if (code != 1) {
            reportStoreError(code, msg, "consume_end");
        }else{
            if (succList != null && succList.size() > 0) {
                ResupplyPlugin.getInstance().updateConsumeStatusBatch(succList);
            }
        }
    }

    @ApiMarker
    @Override
    public void deliverStart(StorePurchaseData originalPurchase) {
        LogHelper.d("CustomPurchaseActionListener", "deliverStart originalPurchase="+originalPurchase);
        LogHelper.d(actionName, "deliverStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("deliver_start");

        // Patches only the purchase captured by inAppPurchaseEnd, and only if it equals the one
        // being delivered. An empty developer payload is filled from the order's transId, or else
        // by the resupply plugin, because handleDeliverResult keys order updates and removal by
        // that payload.
        if (storePurchaseData != null && storePurchaseData.equals(originalPurchase)){
            if (StringUtils.isEmpty(storePurchaseData.getDeveloperPayload())) {
                if (orderInfo != null && StringUtils.isNotEmpty(orderInfo.getTransId())){
                    storePurchaseData.setDeveloperPayload(orderInfo.getTransId());
                }else{
                    ResupplyPlugin.getInstance().setDeveloperPayload(storePurchaseData);
                }
            }
        }
    }

    @ApiMarker
    @Override
    public void deliverEnd(int code, String msg, StorePurchaseData storePurchaseData) {
        LogHelper.d("CustomPurchaseActionListener", "deliverEnd code="+code+ " msg="+msg+" purchaseData="+storePurchaseData);
        LogHelper.d(actionName, "deliverEnd timestamp:" + ActivityUtils.getTimestamp());

        // 1 and 20050 both count as reaching deliver_end; 20050 is also reported as a store error
        // and becomes STATUS_PENDING in updateOrderStatus. Other codes, such as 20051, are neither
        // tracked nor reported but still update the order status below.
        if (code == 1 || code == 20050){
            trackStage("deliver_end");
        }

        if (code == 20050) {
            reportStoreError(code, msg, "deliver_end");
        }

        handleDeliverResult(code);
    }

    @ApiMarker
    @Override
    public void resupplyStart(StorePurchaseData originalPurchases) {
        LogHelper.d("CustomPurchaseActionListener", "resupplyStart originalPurchases="+originalPurchases);
        LogHelper.d(actionName, "resupplyStart timestamp:" + ActivityUtils.getTimestamp());

        trackStage("resupply_start");
    }

    @ApiMarker
    @Override
    public void resupplyEnd(int code, String msg, StorePurchaseData storePurchaseData) {
        LogHelper.d("CustomPurchaseActionListener", "resupplyEnd code="+code+" msg="+msg+" storePurchases="+storePurchaseData);
        LogHelper.d(actionName, "resupplyEnd timestamp:" + ActivityUtils.getTimestamp());

        // hasError is set for every code; only code 1 is tracked.
        hasError = true;
        if (code == 1){
            trackStage("resupply_end");
        }
    }

    protected void handleDeliverResult(int code) {
        // Without captured purchase data, neither the in-memory nor the stored order status
        // changes.
        if (storePurchaseData == null) return;

        updateOrderStatus(code);

        int orderStatus;
        if (orderInfo == null) {
            // With no order info the status is -100, which fails the removal check below, so -100
            // is persisted for the payload.
            orderStatus = -100;
        }else{
            orderStatus = orderInfo.getStatus();
        }

        // 消耗成功并且发货成功，则删除订单
        if (storePurchaseData.getConsumeStatus() == 1 && orderStatus >= 1){
            hasError = true;
            // Removal is keyed by the developer payload and the store order id.
            ResupplyPlugin.getInstance().removeOrderAndPurData(storePurchaseData.getDeveloperPayload(), storePurchaseData.getOrderId());
            return;
        }

        ResupplyPlugin.getInstance().updateOrderStatus(storePurchaseData.getDeveloperPayload(), orderStatus);
    }

    protected void updateOrderStatus(int code) {
        // 更新orderInfo信息
        if (orderInfo != null){
            // Maps the deliver code onto the order: 1 done, 20050 pending, 20051 failed.
            switch (code) {
                case 1:
                    orderInfo.setStatus(OrderInfo.STATUS_DONE);
                    break;
                case 20050:
                    orderInfo.setStatus(OrderInfo.STATUS_PENDING);
                    break;
                case 20051:
                    orderInfo.setStatus(OrderInfo.STATUS_FAILED);
                    break;
                // Any other deliver code, including failures not listed above, resets the status
                // to none.
                default:
                    orderInfo.setStatus(OrderInfo.STATUS_NONE);
                    break;
            }
        }
    }

    protected void resupplyByOrderInfo(){
        // Drops the saved order info by transId; does nothing when there is no order or its
        // transId is empty.
        if (this.orderInfo != null && StringUtils.isNotEmpty(this.orderInfo.getTransId())){
            ResupplyPlugin.getInstance().removeOrderInfo(this.orderInfo.getTransId());
        }
    }

    /**
     * Builds one monitor event per stage: the purchase parameters, a fixed type, the stage name,
     * and both order ids, with empty strings when the order or purchase data is not yet known.
     */
    protected void trackStage(String stage){
        Map<String, Object> extraParams = new HashMap<>();
        TrackEventHandler.addPurchaseParams(purchaseInfo, extraParams);
        extraParams.put("type", "google");
        extraParams.put("stage", stage);
        extraParams.put("sdkOrderId", orderInfo==null?"":orderInfo.getOrderId());
        extraParams.put("coOrderId", storePurchaseData==null?"":storePurchaseData.getOrderId());

        // Event name custom_sdk_func with category store, shared by every stage.
        RiverDataMonitor.getInstance().trackEvent("custom_sdk_func", "store", extraParams);
    }

    protected void reportStoreError(int subCode, String msg, String stage){

        // The only entry this method puts in the callback params is msg.
        Map<String, String> params = new HashMap<>(8);
        params.put("msg", msg);

        // 1、发送SDK消息
        PurchaseCallbackResult model = new PurchaseCallbackResult();
        // The callback's platform comes from the SDK config key RiverSDK.Store, not from the
        // platform field.
        model.setPlatform(GameConfigManager.getInstance().getSdkConfig().getStringData("RiverSDK.Store"));
        model.setPurchaseInfo(purchaseInfo);
        model.setStatusCode(subCode);
        model.setParams(params);
        // The game-facing callback is sent before the monitor event is tracked.
        callbackSender.send(model);

        // 2、发送Monitor埋点
        int code = model.getStatusCode();
        String errorCode = (String) model.getParams().get("errorCode");
        String errorMsg = (String) model.getParams().get("errorMsg");
        reportPurchaseFailed(String.valueOf(code), errorCode, errorMsg, stage);
    }

    /**
     * Failure event for the monitor, carrying the same order ids as trackStage plus the status,
     * error code, message and stage.
     */
    protected void reportPurchaseFailed(String statusCode, String errorCode, String msg, String stage) {

        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("statusCode", String.valueOf(statusCode));
        extraParams.put("errorCode", errorCode);
        extraParams.put("msg", msg);
        extraParams.put("stage", stage);
        extraParams.put("sdkOrderId", orderInfo==null?"":orderInfo.getOrderId());
        extraParams.put("coOrderId", storePurchaseData==null?"":storePurchaseData.getOrderId());

        // Unlike trackStage, this passes the platform field and the purchase info directly to the
        // monitor.
        RiverDataMonitor.getInstance().trackPurchaseFailed(purchaseInfo, platform, extraParams);
    }
}
