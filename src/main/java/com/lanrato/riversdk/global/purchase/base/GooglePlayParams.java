/*
 * Supplies the Google Play set of purchase parameters and endpoints: signed fields for order
 * creation, signed fields plus player details for delivery, and the submit and callback URLs under
 * the pay base URL. Each build method reads a fresh timestamp, signs a concatenation that starts
 * with the secret key, and merges the caller's extras last.
 */
package com.lanrato.riversdk.global.purchase.base;

import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.purchase.params.PurchaseParams;

@ApiMarker
public class GooglePlayParams implements PurchaseParams {

    @Override
    public Bundle buildProductParams(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails, Bundle extra) {
        String localCurrency = productDetails.getCurrencyCode();
        String localMoney = productDetails.getPriceMicros();
        String timeStamp = ActivityUtils.getTimeStamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");

        String loginAccount = purchaseInfo.getLoginAccount();
        // The pieces are concatenated in a fixed order, and a null piece adds the text "null".
        // Only sign and timeStamp are returned, because the caller sends the signed values
        // themselves.
        String originSign = secretKey +
                GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID") +
                purchaseInfo.getServerId() +
                loginAccount +
                purchaseInfo.getProductId() +
                purchaseInfo.getCpOrderId() +
                localMoney +
                localCurrency +
                timeStamp;

        // 产生 sign
        String sign = SignUtils.sign(originSign);

        Bundle params = new Bundle();
        params.putString("timeStamp", timeStamp);
        params.putString("sign", sign);

        // Extras are merged last, so an extra named "sign" or "timeStamp" replaces the computed
        // one.
        if (extra != null && extra.size() > 0) {
            params.putAll(extra);
        }
        return params;
    }

    @Override
    public Bundle buildPurchaseParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle extra) {

        String timeStamp = ActivityUtils.getTimeStamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        // The signature covers the store's raw purchase data, its signature and the developer
        // payload, which is also sent as orderId.
        String originSign = secretKey +
                storePurchaseData.getOriginPurchaseData() +
                storePurchaseData.getSignature() +
                storePurchaseData.getDeveloperPayload() +
                timeStamp;

        // 产生 sign
        String sign = SignUtils.sign(originSign);

        Bundle params = new Bundle();
        params.putString("timeStamp", timeStamp);
        params.putString("sign", sign);
        params.putString("purchaseData", storePurchaseData.getOriginPurchaseData());
        params.putString("dataSignature", storePurchaseData.getSignature());
        params.putString("orderId", storePurchaseData.getDeveloperPayload());

        // Player fields are optional. With a null purchaseInfo, only the signed store fields and
        // the extras are returned.
        if (purchaseInfo != null) {
            params.putString("loginAccount", purchaseInfo.getLoginAccount());
            params.putString("isReward", purchaseInfo.isReward());
            params.putString("userId", purchaseInfo.getUserId());
            params.putString("serverId", purchaseInfo.getServerId());
            params.putString("roleName", purchaseInfo.getRoleName());
            params.putString("roleId", purchaseInfo.getRoleId());
            params.putString("roleLevel", purchaseInfo.getRoleLevel());
            params.putString("productId", purchaseInfo.getProductId());
            params.putString("remark", purchaseInfo.getRemark());
            params.putString("cpOrderId", purchaseInfo.getCpOrderId());
            params.putString("cpProductId", purchaseInfo.getCpProductId());
            params.putString("channelSource", purchaseInfo.getChannelSource());
        }

        // Extras go in last and overwrite any of the keys above that they share.
        if (extra != null && extra.size() > 0) {
            params.putAll(extra);
        }
        return params;
    }

    @Override
    public String getCallbackUrl() {
        StringBuilder builder = new StringBuilder();
        // Resolves to the pay base URL plus "google_play/callback", where delivery requests are
        // posted.
        builder.append(GlobalConfig.getPayBaseUrl()).append("google_play/callback");
        return builder.toString();
    }

    @Override
    public String getSubmitUrl() {
        StringBuilder builder = new StringBuilder();
        // Resolves to the pay base URL plus "google_play/submit", where order creation is posted.
        builder.append(GlobalConfig.getPayBaseUrl()).append("google_play/submit");
        return builder.toString();
    }
}
