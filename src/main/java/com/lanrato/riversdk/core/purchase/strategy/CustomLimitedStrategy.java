/*
 * Purchase listener that blocks purchases of limited products. validate returns 0 when the
 * purchase may proceed. It returns 1 when an unconsumed store purchase maps to an order for the
 * same product, and 2 when an undelivered order for that product exists. Order lookups run on the
 * task executor and wait at most three seconds each. handleValidationError then ends the purchase
 * query and inserts the actions that consume the leftovers and cancel the purchase into the
 * running chain.
 */
package com.lanrato.riversdk.core.purchase.strategy;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.purchase.action.ConsumeListAction;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.listener.PurchaseListener;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 自定义限制商品购买流程
 */
public class CustomLimitedStrategy implements PurchaseListener {

    private static final String LOG_TAG = "CustomLimitedStrategy";


    @Override
    public int validate(PurchaseInfo purchaseInfo, List<StorePurchaseData> unConsume) {
        int limitedPos = 0;

        // Purchases with limits switched off, or no purchase info, are never blocked.
        if (purchaseInfo == null || !purchaseInfo.isOpenLimited()) {
            return limitedPos;
        }


        if (unConsume != null && unConsume.size() > 0) {
            //检查未消耗的订单
            limitedPos = hasLimitedUnconsumed(purchaseInfo, unConsume);
        }


        // Undelivered orders are checked only if no unconsumed purchase matched, so 1 takes
        // precedence over 2.
        if (limitedPos == 0) {
            // 检查当前购买的是否为限购的商品
            limitedPos = matchesLimitedProduct(purchaseInfo);
        }

        return limitedPos;
    }


    /**
     * 检查未消耗订单中是否有限购的商品
     *
     * @param purchaseInfo  购买信息
     * @param unConsumePurs 未消耗订单
     * @return 限购类型
     */
    private int hasLimitedUnconsumed(PurchaseInfo purchaseInfo, List<StorePurchaseData> unConsumePurs) {

        for (final StorePurchaseData storePurchaseData : unConsumePurs) {
            // Each purchase costs one blocking lookup of up to three seconds, so a long unconsumed
            // list can delay validation for several seconds.
            OrderInfo orderInfo = loadOrderInfo(storePurchaseData.getDeveloperPayload());

            LogHelper.d(LOG_TAG, "----------hasLimitedInUnConsumePurs-------------");
            LogHelper.d(LOG_TAG, "storePurchaseData:" + StringUtils.stringify(storePurchaseData));
            LogHelper.d(LOG_TAG, "orderInfo:" + StringUtils.stringify(orderInfo));

            if (orderInfo == null) {
                continue;
            }

            String productId = purchaseInfo.getCpProductId();
            String loadProductId = orderInfo.getCpProductId();

            // Both ids must be non-empty; an empty id never counts as a match.
            if (StringUtils.isNotEmpty(productId) && StringUtils.isNotEmpty(loadProductId) && productId.equals(loadProductId)) {
                return 1;
            }

        }
        return 0;
    }

    /**
     * 获取订单信息，子线程获取，max return 3 seconds
     *
     * @param developerPayload 开发者自定义参数
     * @return OrderInfo
     */
    private OrderInfo loadOrderInfo(final String developerPayload) {

        if (StringUtils.isEmpty(developerPayload)) {
            return null;
        }

        Future orderInfoFuture = TaskExecutor.getInstance().submit(new Callable<OrderInfo>() {

            @Override
            public OrderInfo call() throws Exception {
                return ResupplyPlugin.getInstance().getOrderInfoByTransId(developerPayload);
            }
        }, null);


        try {
            // A timeout, cancellation or lookup exception is logged and yields null, which the
            // caller skips as "no order".
            return (OrderInfo) orderInfoFuture.get(3000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | CancellationException e) {
            LogHelper.exception(LOG_TAG, e);
        } catch (Exception gee) {
            LogHelper.exception(LOG_TAG, gee);
        }

        return null;
    }


    /**
     * 如果存在已经有相同的限定产品在发货流程中，那么这里会阻止此商品购买
     *
     * @param purchaseInfo 购买信息
     * @return 限购类型
     */
    private int matchesLimitedProduct(PurchaseInfo purchaseInfo) {
        List<OrderInfo> orderInfoList = queryLimitedOrders();
        if (orderInfoList == null || orderInfoList.size() == 0) {
            return 0;
        }

        for (OrderInfo orderInfo : orderInfoList) {
            if (StringUtils.isNotEmpty(orderInfo.getCpProductId())) {
                String productId = orderInfo.getCpProductId();
                // A null purchase product id simply fails equals and is not treated as a match.
                if (productId.equals(purchaseInfo.getCpProductId())) {
                    return 2;
                }
            }
        }

        return 0;
    }


    /**
     * 获取正在发货流程中的订单
     *
     * @return List<OrderInfo>
     */
    private List<OrderInfo> queryLimitedOrders() {

        Future future = TaskExecutor.getInstance().submit(new Callable<List<OrderInfo>>() {


                                                                @Override
                                                                public List<OrderInfo> call() throws Exception {
                                                                    return ResupplyPlugin.getInstance().getUndeliveredOrderInfos();
                                                                }
                                                            }
                ,
                null);

        try {
            // A timeout or failure returns null, which matchesLimitedProduct treats as no
            // undelivered orders.
            return (List) future.get(3000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | CancellationException e) {
            LogHelper.exception(LOG_TAG, e);
        } catch (Exception gee) {
            LogHelper.exception(LOG_TAG, gee);
        }

        return null;
    }



    /**
     *
     * @param limitedPos 限购性质
     * @param realChain 限购处理的Action Chain
     * @param unConsumePurchases Google未消耗列表
     */
    @Override
    @ApiMarker
    public void handleValidationError(int limitedPos, ActionChain realChain, List<StorePurchaseData> unConsumePurchases) {

        LogHelper.d(LOG_TAG, "handleLimitedPurchase limitedPos=" + limitedPos
                + " realChain=" + realChain + " unConsumePurchases=" + unConsumePurchases);

        // 主动回调查询购买的结束方法
        if (realChain.listener != null) {
            // The query listener receives success with the unconsumed list before the chain is
            // rearranged.
            realChain.listener.queryPurchaseEnd(1, "SUCCESS", unConsumePurchases);
        }

        // 自定限购后续流程处理
        LimitedFinishAction finishAction = new LimitedFinishAction(LimitedFinishAction.FINISH_ACTION_NAME);

        // 插入到当前Action的后面
        realChain.insertAction(realChain.startIndex, finishAction);

        // Both actions go in at startIndex, so the consume action inserted second ends up ahead of
        // the finish action. For limitedPos 1 the chain runs ConsumeListAction, then FinishAction;
        // for 2 it runs only FinishAction.
        if (limitedPos == 1) {
            ConsumeListAction consumeListAction = new ConsumeListAction("ConsumeListAction");

            // 消耗接口
            realChain.insertAction(realChain.startIndex, consumeListAction); // 插入到当前Action的后面
        }
        // The unconsumed list becomes the data for the next action, which is the list
        // LimitedFinishAction expects.
        realChain.proceed(unConsumePurchases); //订单列表传进来给后续Action使用
    }


}
