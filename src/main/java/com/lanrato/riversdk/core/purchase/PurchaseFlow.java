package com.lanrato.riversdk.core.purchase;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

/**
 * Platform-specific steps of a purchase. A PurchaseAction carries one instance through setFlow.
 * createOrder turns the game's request and the store product details into an OrderInfo.
 * The five-argument createOrder and consumeProduct return nothing and report only through their
 * callbacks. buildExtraParams and buildExtras return string maps of verification parameters built from
 * store purchase data. getChannelName maps a PlatformInfo.Platform to its delivery URL.
 */
public interface PurchaseFlow {


    /**
     *
     * 根据游戏传递的参数构建订单
     *
     * @param paymentToken 支付参数
     * @param purchaseInfo 用户游戏充值信息
     * @param productDetails 支付基本信息
     * @return 订单信息
     */
    OrderInfo createOrder(String paymentToken, PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails);

    /**
     * 支付流程
     *
     * @param activity 当前界面
     * @param order 订单
     * @param productDetails 商品信息
     * @param extras 预设的支付参数
     * @param callback 回调函数,返回支付结果
     */
    void createOrder(Activity activity, PurchaseInfo order, PurchaseProductDetails productDetails ,
                       Bundle extras, PurchaseCallback<OrderInfo> callback);

    /**
     * 订阅支付流程
     *
     * @param activity 当前界面
     * @param order 订单
     * @param data 内购信息
     * @param extras 预设的支付参数
     * @param callback 回调函数 , 返回支付结果
     */
    void consumeProduct(Activity activity, PurchaseInfo order,
                                   StorePurchaseData data, Bundle extras,
                                   PurchaseCallback<PurchaseResult> callback);


    /**
     *
     * 根据渠道返回的订单信息和支付信息生成校验参数
     *
     * @param orderInfo 充值信息
     * @param storePurchaseData 内购信息
     * @param params 额外参数
     * @return 额外校验参数
     */
    Map<String, String> buildExtraParams(PurchaseInfo orderInfo, StorePurchaseData storePurchaseData, Bundle params);

    /**
     * 平台校验所需的参数
     *
     * @param orderInfo 参考OrderInfo定义
     * @param result 内购信息
     * @return 额外校验参数
     */
    Map<String, String> buildExtras(OrderInfo orderInfo, StorePurchaseData result);

    /**
     * 获取平台名字
     * @param platform
     * @return 平台名字
     */
    String getChannelName(PlatformInfo.Platform platform);


}
