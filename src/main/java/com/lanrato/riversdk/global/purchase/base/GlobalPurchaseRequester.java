/*
 * Builds and sends the pay-server requests behind GlobalPurchaseBusiness: a status query on
 * whether third-party payment is open, order creation, and purchase delivery. Each request gathers
 * values from PurchaseInfo and the game config into a Bundle and signs a concatenation that starts
 * with the configured secret key. It then posts the request through NetManager and turns the JSON
 * reply into one of three calls: onSuccess for result 1, onFailure with code 0 for any other
 * result, or onError with 10001 on a network error. Store-specific keys and endpoints come from
 * the PurchaseParams builder picked by getParamsBuilder.
 */
package com.lanrato.riversdk.global.purchase.base;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.purchase.business.AbstractPurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PurchaseEventHandler;
import com.lanrato.riversdk.core.purchase.dao.PurchaseDao;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.purchase.params.PurchaseParams;

import java.util.Map;

import org.json.JSONObject;

@ApiMarker
public class GlobalPurchaseRequester extends AbstractPurchaseBusiness {
    private static final String TAG = "GlobalPurchaseReqUtils";
    /**
     * Set lazily by getParamsBuilder and shared by every later request from this instance.
     */
    protected PurchaseParams paramsBuilder;

    public GlobalPurchaseRequester(PurchaseDao purchaseDao) {
        super(purchaseDao);
    }

    // Created once; later calls reuse the builder chosen for the first platform
    protected PurchaseParams getParamsBuilder(PlatformInfo.Platform platform) {
        if (paramsBuilder == null) {
            if (platform == PlatformInfo.Platform.ONESTORE) {
                paramsBuilder = new OneStoreParams();
            } else {
                paramsBuilder = new GooglePlayParams();
            }
        }
        return paramsBuilder;
    }

    @Override
    public void queryStoreOrders(Activity activity, PurchaseInfo purchaseInfo, final ResultCallback<JSONObject> callback) {
        this.prepareInfo(purchaseInfo);
        // One timestamp is read and used both in the signature and as the timeStamp parameter, so
        // the two always match.
        String timeStamp = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String productId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String channelId = GameConfigManager.getInstance().getChannelId();
        String loginAccount = purchaseInfo.getLoginAccount();

        Bundle params = new Bundle();
        params.putString("gameId", productId);
        params.putString("serverId", purchaseInfo.getServerId());
        params.putString("roleLevel", purchaseInfo.getRoleLevel());
        params.putString("gameCode", gameCode);
        params.putString("timeStamp", timeStamp);
        params.putString("roleId", purchaseInfo.getRoleId());
        params.putString("roleName", purchaseInfo.getRoleName());
        params.putString("productId", purchaseInfo.getProductId());
        params.putString("loginAccount", loginAccount);
        params.putString("tagCurrency", purchaseInfo.getTagCurrency());
        params.putString("tagMoney", purchaseInfo.getTagMoney());
        params.putString("productDesc", purchaseInfo.getProductDesc());
        params.putString("cpOrderId", purchaseInfo.getCpOrderId());
        params.putString("cpProductId", purchaseInfo.getCpProductId());

        // channelId and bindServerId are part of the signed string but are not put into this
        // bundle. The pieces go in a fixed order: secret key, game id, server, role level,
        // channel, bound server, product, timestamp. Any null piece adds the text "null".
        String bindServerId = GameConfigManager.getInstance().getBindServerId();
        String originSign = secretKey +
                productId +
                purchaseInfo.getServerId() +
                purchaseInfo.getRoleLevel() +
                channelId + bindServerId +
                purchaseInfo.getProductId() +
                timeStamp;

        // 产生 sign
        String sign = SignUtils.sign(originSign);
        params.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(params);
        String url = GlobalConfig.getPayBaseUrl() + "isMobileOpen2";
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {

            @Override
            public void callbackSuccess(JSONObject data) {
                LogHelper.w(TAG, "doGetThirdPaymentStatus callbackSuccess result:" + StringUtils.toJsonString(data));
                // A null reply returns without calling back, so the caller receives none of
                // onSuccess, onFailure or onError.
                if (data == null) {
                    return;
                }
                int result = data.optInt("result");
                String msg = data.optString("msg");
                JSONObject data1 = data.optJSONObject("data");
                // Only result 1 counts as success. The nested "data" object is passed on as is,
                // and optJSONObject gives null when the reply lacks it.
                if (result == 1) {
                    callback.onSuccess(1, data1);
                } else {
                    callback.onFailure(0, msg);
                }
            }

            @Override
            public void callbackError(String msg) {
                LogHelper.e(TAG, "doGetThirdPaymentStatus error :" + msg);
                callback.onError(10001, msg);
            }
        };
        NetManager.getInstance().sendRequest(activity, url, requestEntity, false, jsonCallback);
    }

    @Override
    public void createOrder(Activity activity, PurchaseInfo purchaseInfo, PurchaseProductDetails purchaseProductDetails, Bundle extra, final ResultCallback<String> callback) {
        this.prepareInfo(purchaseInfo);
        // Store-specific params, such as sign and timeStamp, are built first and merged after the
        // common keys below.
        PurchaseParams paramsBuilder = getParamsBuilder(purchaseInfo.getPlatform());
        Bundle platformParam = paramsBuilder.buildProductParams(purchaseInfo, purchaseProductDetails, extra);
        // Orders are posted to the builder's submit URL, for example the pay base URL followed by
        // "google_play/submit" for the Google Play builder.
        String url = getStoreName(purchaseInfo.getPlatform());
        String priceCurrencyCode = purchaseProductDetails.getCurrencyCode();
        String priceAmountMicros = purchaseProductDetails.getPriceMicros();
        String userId = purchaseInfo.getUserId();
        String loginAccount = purchaseInfo.getLoginAccount();
        String productId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");

        Bundle params = new Bundle();
        params.putString("productId", purchaseInfo.getProductId());
        params.putString("serverId", purchaseInfo.getServerId());
        params.putString("roleId", purchaseInfo.getRoleId());
        params.putString("roleName", purchaseInfo.getRoleName());
        params.putString("roleLevel", purchaseInfo.getRoleLevel());
        params.putString("cpOrderId", purchaseInfo.getCpOrderId());
        params.putString("remark", purchaseInfo.getRemark());
        params.putString("channelSource", purchaseInfo.getChannelSource());
        params.putString("loginAccount", loginAccount);
        params.putString("userId", userId);
        // localMoney and localCurrency come from the same product details the builder signed, so
        // the signature and the sent values agree.
        params.putString("localMoney", priceAmountMicros);
        params.putString("localCurrency", priceCurrencyCode);
        params.putString("gameId", productId);
        params.putString("gameCode", gameCode);
        // Bundle.putAll replaces existing keys, so a platform value with the same name as a common
        // key wins. A null or empty platform bundle is skipped.
        if (platformParam != null && platformParam.size() > 0) {
            params.putAll(platformParam);
        }
        RequestEntity requestEntity = RequestEntity.obtain(params);
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {

            @Override
            public void callbackSuccess(JSONObject data) {
                LogHelper.w(TAG, "requestServerGetOrderId callbackSuccess result:" + StringUtils.toJsonString(data));
                if (data == null) {
                    return;
                }
                int result = data.optInt("result");
                String msg = data.optString("msg");
                if (result == 1) {
                    JSONObject dataObject = data.optJSONObject("data");
                    // On result 1 the caller gets the "orderId" string from the nested data
                    // object.
                    callback.onSuccess(1, dataObject.optString("orderId"));
                } else {
                    callback.onFailure(0, msg);
                }
            }

            @Override
            public void callbackError(String msg) {
                LogHelper.e(TAG, "requestServerGetOrderId callbackError error:" + msg);
                callback.onError(10001, msg);
            }
        };

        NetManager.getInstance().sendRequest(activity, url, requestEntity, false, jsonCallback);
    }

    @Override
    public Map<String, String> buildExtraParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle bundle) {
        this.prepareInfo(purchaseInfo);
        // The delivery endpoint is the builder's callback URL. It travels inside the returned map
        // under "url", and callers remove it before sending.
        String channelUrl = getChannelName(purchaseInfo.getPlatform());

        PurchaseParams paramsBuilder = getParamsBuilder(purchaseInfo.getPlatform());
        Bundle params = paramsBuilder.buildPurchaseParams(purchaseInfo, storePurchaseData, bundle);
        String productId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        // These puts come after the builder's params, so they overwrite same-named keys. For
        // example, the Google Play builder's productId from PurchaseInfo is replaced by the store
        // purchase's productId.
        params.putString("gameId", productId);
        params.putString("productId", storePurchaseData.getProductId());
        params.putString("gameCode", gameCode);
        params.putString("url", channelUrl);
        return RequestEntity.obtain(params);
    }

    @Override
    public void consumeProduct(Activity activity, final PurchaseInfo purchaseInfo, final StorePurchaseData storePurchaseData, Bundle extra, final ResultCallback<StorePurchaseData> callback) {
        // The map from buildExtraParams is also the request body. "retry" is fixed to "0", and
        // "url" is taken out to serve as the endpoint so it is not sent as a field.
        Map<String, String> params = buildExtraParams(purchaseInfo, storePurchaseData, extra);
        params.put("retry", "0");
        String url = params.remove("url");
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject data) {
                LogHelper.w(TAG, "requestServerDeliver callbackSuccess result:" + StringUtils.toJsonString(data));
                if (data == null) {
                    return;
                }
                int result = data.optInt("result");
                String msg = data.optString("msg");
                // On result 1 the caller is told first, with the original store purchase data.
                // Then the nested data object is passed to trackDollars.
                if (result == 1) {
                    callback.onSuccess(1, storePurchaseData);

                    JSONObject dataObj = data.optJSONObject("data");
                    PurchaseEventHandler.trackDollars(dataObj);

                } else {
                    callback.onFailure(0, msg);
                }
            }

            @Override
            public void callbackError(String msg) {
                LogHelper.e(TAG, "requestServerDeliver callbackError error:" + msg);
                callback.onError(10001, msg);
            }
        };

        NetManager.getInstance().sendRequest(activity, url, params, false, jsonCallback);
    }

    @Override
    public String getChannelName(PlatformInfo.Platform platform) {
        // Both URL getters go through getParamsBuilder, so after the first call they return the
        // first builder's URLs whatever platform is passed.
        return getParamsBuilder(platform).getCallbackUrl();
    }

    @Override
    public String getStoreName(PlatformInfo.Platform platform) {
        return getParamsBuilder(platform).getSubmitUrl();
    }

    /**
     * Builds a Google Play delivery entity without buildPurchaseParams. Its signature covers the
     * secret key, raw purchase data, signature, developer payload and timestamp, in that order.
     */
    public RequestEntity buildGooglePlayEntity(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData) {
        String channelUrl = getChannelName(PlatformInfo.Platform.GOOGLEPLAY);
        String timeStamp = ActivityUtils.getTimeStamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");

        String originSign = secretKey +
                storePurchaseData.getOriginPurchaseData() +
                storePurchaseData.getSignature() +
                storePurchaseData.getDeveloperPayload() +
                timeStamp;

        // 产生 sign
        String sign = SignUtils.sign(originSign);

        Bundle extra = new Bundle();
        extra.putString("timeStamp", timeStamp);
        extra.putString("sign", sign);
        extra.putString("purchaseData", storePurchaseData.getOriginPurchaseData());
        extra.putString("dataSignature", storePurchaseData.getSignature());
        // The developer payload is sent as orderId, the same value that sits in the signed string.
        extra.putString("orderId", storePurchaseData.getDeveloperPayload());

        this.prepareInfo(purchaseInfo);
        // Player fields are added only when purchaseInfo is non-null. Without them the entity
        // still carries the signed purchase data.
        if (purchaseInfo != null) {
            extra.putString("loginAccount", purchaseInfo.getLoginAccount());
            extra.putString("isReward", purchaseInfo.isReward());
            extra.putString("userId", purchaseInfo.getUserId());
            extra.putString("serverId", purchaseInfo.getServerId());
            extra.putString("roleName", purchaseInfo.getRoleName());
            extra.putString("roleId", purchaseInfo.getRoleId());
        }

        return buildRequestEntity(channelUrl, extra, storePurchaseData);
    }

    /**
     * Builds the OneStore counterpart with the same signature layout as the Google Play entity.
     * Here the raw purchase data goes out as "txid", the configured ONESTORE_APPID is added, and
     * no PurchaseInfo fields are included.
     */
    public RequestEntity buildOneStoreEntity(StorePurchaseData storePurchaseData) {
        String channelUrl = getChannelName(PlatformInfo.Platform.ONESTORE);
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

        Bundle extra = new Bundle();
        extra.putString("timeStamp", timeStamp);
        extra.putString("sign", sign);
        extra.putString("appId", appId);
        extra.putString("txid", storePurchaseData.getOriginPurchaseData());
        extra.putString("dataSignature", storePurchaseData.getSignature());
        extra.putString("orderId", storePurchaseData.getDeveloperPayload());
        return buildRequestEntity(channelUrl, extra, storePurchaseData);
    }


    /**
     * Common keys are put first and extra is merged after, so extra wins on any shared key. "url"
     * holds the channel URL for the caller to take out.
     */
    private RequestEntity buildRequestEntity(String channelUrl, Bundle extra, StorePurchaseData storePurchaseData) {
        GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String productId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        Bundle params = new Bundle();
        params.putString("gameId", productId);
        params.putString("productId", storePurchaseData.getProductId());
        params.putString("gameCode", gameCode);
        params.putString("url", channelUrl);

        if (extra != null) {
            params.putAll(extra);
        }

        return RequestEntity.obtain(params);
    }
}
