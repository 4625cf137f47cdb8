/*
 * Google Play parameter builder that adds the SDK transaction id to product and purchase requests.
 * It signs purchase reports with a secret key from the game config and points requests at the
 * Google Play callback and submit endpoints under the pay base URL.
 */
package com.lanrato.riversdk.global.purchase.store;

import android.os.Bundle;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.purchase.base.GooglePlayParams;
import com.lanrato.riversdk.annotation.method.ApiMarker;

@ApiMarker
public class GooglePlayStoreAdapter extends GooglePlayParams {
    @Override
    public Bundle buildProductParams(PurchaseInfo purchaseInfo, PurchaseProductDetails purchaseProductDetails, Bundle bundle) {
        // Adds the transaction id on top of the parent's product parameters.
        Bundle params = super.buildProductParams(purchaseInfo, purchaseProductDetails, bundle);
        params.putString("sdkOrderId", purchaseInfo.getTransId());
        return params;
    }

    @Override
    public Bundle buildPurchaseParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle customParams) {
        Bundle purchaseParams = super.buildPurchaseParams(purchaseInfo, storePurchaseData, customParams);

        // Missing config or purchase values become the text "null" in signData through string
        // concatenation, so the sign is still computed.
        String secretKey = GameConfigManager.getInstance().getConfigData().getStringData("SECRETKEY");
        String timeStamp = ActivityUtils.getTimestamp();
        // customParams must be non-null and is expected to carry localCurrency and localMoney, as
        // GooglePlayPurchase.buildExtras sets them.
        String currencyCode = customParams.getString("localCurrency");
        String priceMills = customParams.getString("localMoney");
        // The order of the parts fixes the signature: secret key, original purchase data, store
        // signature, developer payload, price micros, currency, timestamp. Reordering them or
        // adding a part changes the sign.
        String signData = secretKey + storePurchaseData.getOriginPurchaseData() + storePurchaseData.getSignature() + storePurchaseData.getDeveloperPayload() + priceMills + currencyCode + timeStamp;
        String sign = SignUtils.sign(signData);

        // The same timestamp that went into signData is sent beside the sign.
        purchaseParams.putString("timeStamp", timeStamp);
        purchaseParams.putString("sign", sign);
        purchaseParams.putString("sdkOrderId", purchaseInfo.getTransId());

        return purchaseParams;
    }

    @Override
    public String getCallbackUrl() {
        // Appended to the pay base URL, so that base must end with a separator.
        return GlobalConfig.getPayBaseUrl() + "google_play/callbackAsync";
    }

    @Override
    public String getSubmitUrl() {
        return GlobalConfig.getPayBaseUrl() + "google_play/submitAsync";
    }
}
