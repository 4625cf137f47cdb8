/*
 * Supplies the OneStore set of purchase parameters and endpoints. It signs the same pieces in the
 * same order as the Google Play builder and adds the configured ONESTORE_APPID to both bundles.
 * The raw purchase data is sent as "txid" rather than "purchaseData".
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
public class OneStoreParams implements PurchaseParams {

    @Override
    public Bundle buildProductParams(PurchaseInfo purchaseInfo, PurchaseProductDetails productDetails, Bundle extra) {
        String localCurrency = productDetails.getCurrencyCode();
        String localMoney = productDetails.getPriceMicros();
        String timeStamp = ActivityUtils.getTimeStamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String loginAccount = purchaseInfo.getLoginAccount();
        String productId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String appId = GameConfigManager.getInstance().getGameConfig().getStringData("ONESTORE_APPID");

        // The app id is sent in the bundle but is not part of the signed string. A null piece adds
        // the text "null".
        String originSign = secretKey +
                productId +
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
        params.putString("sign", sign);
        params.putString("timeStamp", timeStamp);
        params.putString("appId", appId);
        // Extras are merged last, so they replace sign, timeStamp or appId if they carry those
        // keys.
        if (extra != null && extra.size() > 0) {
            params.putAll(extra);
        }
        return params;
    }

    @Override
    public Bundle buildPurchaseParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle extra) {
        String timeStamp = ActivityUtils.getTimeStamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String appId = GameConfigManager.getInstance().getGameConfig().getStringData("ONESTORE_APPID");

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
        params.putString("appId", appId);
        // purchaseInfo is never read here, so no player fields are added, unlike the Google Play
        // builder.
        params.putString("txid", storePurchaseData.getOriginPurchaseData());
        params.putString("dataSignature", storePurchaseData.getSignature());
        params.putString("orderId", storePurchaseData.getDeveloperPayload());

        if (extra != null && extra.size() > 0) {
            params.putAll(extra);
        }
        return params;
    }

    @Override
    public String getCallbackUrl() {
        StringBuilder builder = new StringBuilder();
        // Delivery requests go to "one_store/callback_v5" under the pay base URL.
        builder.append(GlobalConfig.getPayBaseUrl()).append("one_store/callback_v5");
        return builder.toString();
    }

    @Override
    public String getSubmitUrl() {
        StringBuilder builder = new StringBuilder();
        // Order creation goes to "one_store/submit" under the pay base URL.
        builder.append(GlobalConfig.getPayBaseUrl()).append("one_store/submit");
        return builder.toString();
    }
}
