package com.lanrato.riversdk.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.component.handler.ComponentHandler;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

/**
 * 描述：内购接口声明;
 * 内购组件必须继承自该类
 * */
public abstract class PurchaseHandler implements ComponentHandler {

    /** 响应码：无*/
    public static final int CODE_NONE = 0;
    /** 响应码：成功*/
    public static final int CODE_SUCCESS = 1;
    /** 响应码：失败*/
    public static final int CODE_FAILURE = -1;

    /**
     * 初始化(Initialize service/module, eg. channel store service)
     * @param context
     * @param config
     * @param purchaseCallback 返回服务是否初始化成功：
     *                         {@link #CODE_NONE},{@link #CODE_SUCCESS},{@link #CODE_FAILURE}
     * @throws Exception
     */
    public abstract void initialize(Context context, PlatformInfo.PlatformConfig config,
                                    PurchaseCallback<Integer> purchaseCallback) throws Exception;

    /**
     * 查询渠道服务状态(Query the status of channel service)
     * @param context
     * @param purchaseCallback 返回状态：
     *                         {@link #CODE_NONE},{@link #CODE_SUCCESS},{@link #CODE_FAILURE}
     * @throws Exception
     */
    public abstract void queryStatus(Context context,PurchaseCallback<Integer> purchaseCallback) throws Exception;

    /**
     *  查询内购数据(Query product purchase data)
     * @param context
     * @param productId
     * @param purchaseCallback
     * @throws Exception
     */
    public abstract void queryPurchases(Context context,String productId,
                                        PurchaseCallback<List<StorePurchaseData>> purchaseCallback) throws Exception;

    /**
     *  消耗内购商品(Consume purchase)
     * @param context
     * @param storePurchaseData
     * @param purchaseCallback 返回消耗的内购数据
     * @throws Exception
     */
    public abstract void consumePurchase(Context context ,StorePurchaseData storePurchaseData,
                                         PurchaseCallback<StorePurchaseData> purchaseCallback) throws Exception;

    /**
     * 查询内购订单记录(Query purchase orders data)
     * @param context
     * @param inappPurchaseRecords
     * @param purchaseCallback
     * @throws Exception
     */
    public abstract void queryPurchaseRecords(Context context,List<StorePurchaseData> inappPurchaseRecords,
                                              PurchaseCallback<Map<String,Object>> purchaseCallback) throws Exception;

    /**
     * 查询商品详情
     * @param context
     * @param productId
     * @param purchaseCallback 返回商品的详情
     */
    @Deprecated
    public void queryProductDetailsLegacy(Context context,List<String> productId,
                                          PurchaseCallback<List<PurchaseProductDetails>> purchaseCallback){
    }

    /**
     * 按类型查询商品详情
     * @param context
     * @param purchaseType
     * @param productId
     * @param purchaseCallback 返回商品的详情
     */
    public void queryProductDetailsByType(Context context, int purchaseType,List<String> productId,
                                  PurchaseCallback<List<PurchaseProductDetails>> purchaseCallback){
    }

    /**
     * 查询商品详情(Query product details)
     * @param context
     * @param productId
     * @param purchaseCallback 返回查询到的详细数据对象PurchaseProductDetails
     * @throws Exception
     */
    public abstract void queryProductDetails(Context context, String productId,
                                             PurchaseCallback<PurchaseProductDetails> purchaseCallback) throws Exception;

    /**
     * 查询订阅商品详情(Query subscription details)
     * @param context
     * @param productId
     * @param purchaseCallback 返回查询到的详细数据对象PurchaseProductDetails
     * @throws Exception
     */
    public abstract void querySubscriptionDetails(Context context, String productId,
                                             PurchaseCallback<PurchaseProductDetails> purchaseCallback) throws Exception;

    /**
     * 内购流程(Launch purchase flow)
     *
     * @param activity
     * @param orderInfo
     * @param purchaseCallback
     * @throws Exception
     */
    public abstract void purchase(Activity activity, OrderInfo orderInfo,
                                  PurchaseCallback<StorePurchaseData> purchaseCallback) throws Exception;

    /**
     * 调起购买流程后的返回事件(Activity result)
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * 释放内购组件内的资源
     */
    public abstract void release(Context context);

    /**
     * 订阅购买流程(Launch purchase subscription flow)
     *
     * @param activity
     * @param orderInfo
     * @param purchaseCallback
     * @throws Exception
     */
    public abstract void purchaseSubscription(Activity activity, OrderInfo orderInfo,
                                              PurchaseCallback<StorePurchaseData> purchaseCallback) throws Exception;

}
