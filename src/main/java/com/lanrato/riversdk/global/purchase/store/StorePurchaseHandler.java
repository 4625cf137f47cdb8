/*
 * Purchase requester that picks the parameter builder for OneStore or Google Play and adds Google
 * Play fields to order models.
 */
package com.lanrato.riversdk.global.purchase.store;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.dao.PurchaseDao;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.global.purchase.base.GlobalPurchaseRequester;
import com.lanrato.riversdk.global.purchase.params.PurchaseParams;

public class StorePurchaseHandler extends GlobalPurchaseRequester {
    public StorePurchaseHandler(PurchaseDao purchaseDao) {
        super(purchaseDao);
    }

    @Override
    protected PurchaseParams getParamsBuilder(PlatformInfo.Platform platform) {
        // The builder is created once per handler, and the platform on the first call decides it.
        // If the first call is ONESTORE, later GOOGLEPLAY calls still get the OneStore builder.
        if (paramsBuilder == null) {
            paramsBuilder = platform == PlatformInfo.Platform.ONESTORE ? new OneStorePurchaseAdapter() : new GooglePlayStoreAdapter();
        }
        return paramsBuilder;
    }

    @Override
    public OrderInfo buildPurchaseModel(String orderId, PurchaseInfo info, PurchaseProductDetails details) {

        OrderInfo order = super.buildPurchaseModel(orderId, info, details);

        // details must be non-null, because its platform is read directly.
        PlatformInfo.Platform platform = details.getPlatform();
        // Orders for other platforms come back exactly as the parent built them.
        if (platform != PlatformInfo.Platform.GOOGLEPLAY) {
            return order;
        }

        // Google Play 订单带上交易号
        order.setTransId(info.getTransId());
        order.setPurchaseMode("2");

        return order;
    }
}
