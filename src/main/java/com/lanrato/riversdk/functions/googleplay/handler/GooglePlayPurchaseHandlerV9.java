/*
 * Adapts a BillingManager wrapper around Play Billing to the SDK's PurchaseHandler interface. Each
 * operation makes one BillingManager call and wraps the caller's callback in an anonymous one.
 * That wrapper passes failure, cancel and error through unchanged and converts success data from
 * Play Billing types (Purchase, SkuDetails) into the SDK's StorePurchaseData and
 * PurchaseProductDetails. The way back goes through stored JSON: product details become SkuDetails
 * again from their jsonData, and cached purchases become Purchase objects from their original JSON
 * and signature, so those fields must survive any storage in between. One BillingManager instance
 * serves every call until release() destroys it.
 */
package com.lanrato.riversdk.functions.googleplay.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.functions.googleplay.billing.BillingError;
import com.lanrato.riversdk.functions.googleplay.billing.BillingManager;
import com.lanrato.riversdk.router.annotation.RiverRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@RiverRoute(path = "/googleplay/purchasev9")
public class GooglePlayPurchaseHandlerV9 extends PurchaseHandler {

    private static final String TAG = "GooglePlayPurchaseHandlerV9";

    /**
     * Created along with the handler; getBillingManager builds a new one only if this is null, and
     * no shown code sets it to null.
     */
    private BillingManager billingManager = new BillingManager();

    private BillingManager getBillingManager() {
        if (billingManager == null) {
            billingManager = new BillingManager();
        }
        return billingManager;
    }

    @Override
    public String getName() {
        return "GooglePlayPurchase3.0.0";
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void initialize(Context context, PlatformInfo.PlatformConfig platformConfig,
                           PurchaseCallback<Integer> callback) {
        LogHelper.i(TAG, "PlatformConfig : " + StringUtils.objectToString(platformConfig));
        // With a null config the billing client is never started and the callback is never called.
        if (platformConfig != null) {
            // The config's api key is what goes to the billing client as the store key.
            String storeKey = platformConfig.getApiKey();
            getBillingManager().initBillingClient(context, storeKey, callback);
        }
    }

    @Override
    public void queryPurchases(Context context, String type, final PurchaseCallback<List<StorePurchaseData>> callback) {
        // The type argument is not passed on, so the manager call is the same for every type.
        getBillingManager().queryInAppPurchases(context, new PurchaseCallback<List<Purchase>>() {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.onFailure(errCode, msg);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int errCode, String msg, Map<String, Object> exParams) {
                callback.onError(errCode, msg, exParams);
            }

            @Override
            public void onSuccess(List<Purchase> data) {
                List<StorePurchaseData> queryResult = new ArrayList<StorePurchaseData>();
                // A null or empty list from the manager is reported as success with an empty list,
                // not as a failure.
                if (data != null && data.size() > 0) {
                    for (Purchase temp : data) {
                        LogHelper.e(TAG, "queryPurchases :" + temp.toString());
                        queryResult.add(toStorePurchase(temp));
                    }
                }
                callback.onSuccess(queryResult);
            }
        });
    }


    @Override
    public void queryProductDetails(Context context, final String productId,
                                    final PurchaseCallback<PurchaseProductDetails> callback) {
        // The single id is wrapped in a one-element list because the manager queries by list.
        ArrayList<String> idList = new ArrayList<>();
        idList.add(productId);
        getBillingManager().queryInAppSkuDetails(context, idList, new PurchaseCallback<List<SkuDetails>>() {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.onFailure(errCode, msg);
            }

            @Override
            public void onError(int errCode, String msg, Map<String, Object> exParams) {
                callback.onError(errCode, msg, exParams);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSuccess(List<SkuDetails> data) {
                // Picks the entry whose SKU equals productId. An id not found in the result still
                // reports success, with an empty GOOGLEPLAY PurchaseProductDetails rather than a
                // failure.
                final Iterator<SkuDetails> it = data.iterator();
                SkuDetails temp = null;
                while (it.hasNext()) {
                    temp = it.next();
                    if (productId.equals(temp.getSku())) {
                        break;
                    }
                    // The reset makes a loop that ends without a match leave temp null: for SKUs
                    // [a, b] and productId c, temp is b after the last step and then null.
                    temp = null;
                }
                final SkuDetails skuDetails = temp;
                PurchaseProductDetails productDetail = null;
                if (null != skuDetails) {
                    productDetail = toProductDetails(skuDetails);
                    callback.onSuccess(productDetail);
                } else {
                    // With no match the caller still gets onSuccess, with a details object that
                    // carries only the platform.
                    productDetail = new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY);
                    callback.onSuccess(productDetail);
                }

            }
        });
    }


    @Override
    public void purchase(Activity activity, final OrderInfo orderInfo, final PurchaseCallback<StorePurchaseData> callback) {
        // toSkuDetails gives null when the order has no product details or its jsonData is not
        // valid JSON, and that null goes to the manager as is, together with the order's
        // transaction id and user id.
        SkuDetails detail = toSkuDetails(orderInfo.getProductDetails());
        getBillingManager().launchPurchaseFlow(activity, detail, orderInfo.getTransId(),
                orderInfo.getUserId(), new PurchaseCallback<Purchase>() {
                    @Override
                    public void onFailure(int errCode, String msg) {
                        callback.onFailure(errCode, msg);
                    }

                    @Override
                    public void onError(int errCode, String msg, Map<String, Object> exParams) {
                        callback.onError(errCode, msg, exParams);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(Purchase data) {
                        callback.onSuccess(toStorePurchase(data));
                    }
                });
    }

    @Override
    public void queryPurchaseRecords(Context context, final List<StorePurchaseData> cacheRecords, final PurchaseCallback<Map<String, Object>> callback) {

        // Records whose stored JSON fails to parse become null entries, so the list keeps the same
        // size and order as cacheRecords.
        List<Purchase> purchaseList = toPlatPurchases(cacheRecords);
        getBillingManager().consumePurchases(context, purchaseList, new PurchaseCallback<Map<String, Object>>() {

            @Override
            public void onFailure(int errCode, String msg) {
                callback.onFailure(errCode, msg);
            }

            @Override
            public void onError(int errCode, String msg, Map<String, Object> exParams) {
                callback.onError(errCode, msg, exParams);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSuccess(Map<String, Object> data) {
                // The manager's result map is reshaped into SDK types rather than passed on
                // directly.
                buildConsumeResult(data, callback);
            }
        });
    }


    /**
     * 构建消耗结果
     */
    private void buildConsumeResult(Map<String, Object> data, PurchaseCallback<Map<String, Object>> callback) {

        // Reads the manager's "consume_fail_map" and "consume_succ_list" entries and republishes
        // them, converted to SDK types, under "CONSUME_FAIL_MAP" and "CONSUME_SUCCESS_LIST".
        Map<String, Object> datas = new HashMap<>();
        /**记录消耗失败的订单 根据错误编码处理对应逻辑*/
        Map<Purchase, BillingError> consumeFailMap = (Map<Purchase, BillingError>) data.get("consume_fail_map");

        Map<StorePurchaseData, PurchaseResult2> consumeFailSDataMap = new HashMap<>();

        // Each failed Purchase becomes a StorePurchaseData key, and its BillingError becomes a
        // PurchaseResult2 value with the same code, message and result.
        Map<StorePurchaseData, PurchaseResult2> consumeFail = convertPurchaseMap(consumeFailMap);

        consumeFailSDataMap.putAll(consumeFail);

        datas.put("CONSUME_FAIL_MAP", consumeFailSDataMap);

        /**消耗成功订单集合*/
        List<Purchase> consumeSuccList = (List<Purchase>) data.get("consume_succ_list");

        List<StorePurchaseData> consumeSuccessList = new ArrayList<>();
        // A missing or empty success list gives an empty list rather than null.
        List<StorePurchaseData> consumeSData = toStorePurchases(consumeSuccList);
        consumeSuccessList.addAll(consumeSData);

        datas.put("CONSUME_SUCCESS_LIST", consumeSuccessList);

        callback.onSuccess(datas);
    }


    @Override
    public void consumePurchase(Context context, StorePurchaseData purchaseData, final PurchaseCallback<StorePurchaseData> callback) {

        // This may be null if the stored original JSON cannot be parsed; it is handed to the
        // manager either way.
        Purchase purchase = toPlatPurchase(purchaseData);
        getBillingManager().consumeSinglePurchase(context, purchase, new PurchaseCallback<Purchase>() {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.onFailure(errCode, msg);
            }

            @Override
            public void onError(int errCode, String msg, Map<String, Object> exParams) {
                callback.onError(errCode, msg, exParams);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSuccess(Purchase data) {
                callback.onSuccess(toStorePurchase(data));
            }

        });
    }

    @Override
    public void queryProductDetailsLegacy(Context context, List<String> productIds, PurchaseCallback<List<PurchaseProductDetails>> callback) {
        // Type 1 is not 2, so the legacy query always asks for in-app products.
        queryProductDetailsByType(context, 1, productIds, callback);
    }

    /**
     * 根据产品的类型获取产品的详情
     *
     * @param productType 产品类型
     *                    2 订阅商品, 其他为应用内商品
     * @param productIds  产品id列表
     * @param callback    异步回调
     */
    @Override
    public void queryProductDetailsByType(Context context, int productType, List<String> productIds,
                                          final PurchaseCallback<List<PurchaseProductDetails>> callback) {

        context.getApplicationContext();

        // Only 2 selects subscriptions; for example, 1 and 0 both select INAPP.
        String type = productType == 2 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;

        getBillingManager().queryProductList(context, type, productIds, new PurchaseCallback<List<SkuDetails>>() {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.onFailure(errCode, msg);
            }


            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int errCode, String msg, Map<String, Object> exParams) {
                callback.onError(errCode, msg, exParams);
            }

            @Override
            public void onSuccess(List<SkuDetails> data) {
                // Every returned entry is converted in the order given; nothing here filters the
                // result against productIds.
                callback.onSuccess(toProductDetailsList(data));
            }
        });

    }

    @Override
    public void queryStatus(Context context, PurchaseCallback<Integer> callback) {
        // getBillingManager never returns null, so the check below always passes, and the
        // assignment only stores the same instance again.
        billingManager = getBillingManager();
        if (billingManager != null) {
            billingManager.checkSubscriptionsSupported(context, callback);
        }
    }

    @Override
    public void querySubscriptionDetails(Context context, final String productId,
                                         final PurchaseCallback<PurchaseProductDetails> callback) {
        billingManager = getBillingManager();
        if (billingManager != null) {
            List<String> idList = new ArrayList<>();
            idList.add(productId);
            // Works like queryProductDetails, but asks the manager for subscription SKUs.
            billingManager.querySubsSkuDetails(context, idList, new PurchaseCallback<List<SkuDetails>>() {
                @Override
                public void onFailure(int errCode, String msg) {
                    callback.onFailure(errCode, msg);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onError(int errCode, String msg, Map<String, Object> exParams) {
                    callback.onError(errCode, msg, exParams);
                }

                @Override
                public void onSuccess(List<SkuDetails> detailsList) {

                    // Same matching as queryProductDetails: the first entry whose SKU equals
                    // productId wins, and no match still reports success with an empty GOOGLEPLAY
                    // details object.
                    final Iterator<SkuDetails> iterator = detailsList.iterator();
                    SkuDetails temp = null;
                    while (iterator.hasNext()) {
                        temp = iterator.next();
                        if (productId.equals(temp.getSku())) {
                            break;
                        }
                        temp = null;
                    }

                    final SkuDetails skuDetails = temp;
                    PurchaseProductDetails skuDetailBean = null;
                    if (null != skuDetails) {
                        skuDetailBean = toProductDetails(skuDetails);
                        callback.onSuccess(skuDetailBean);
                    } else {
                        skuDetailBean = new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY);
                        callback.onSuccess(skuDetailBean);
                    }

                }
            });
        }
    }

    /**
     * Subscriptions use the same launch flow, and whether the item is a subscription is carried in
     * the jsonData that toSkuDetails parses.
     */
    @Override
    public void purchaseSubscription(Activity activity, OrderInfo details, PurchaseCallback<StorePurchaseData> callback) {
        // 订阅购买与普通购买走统一的接口
        this.purchase(activity, details, callback);
    }

    /**
     * Play Billing reports purchase results through the billing client's listener, not through
     * onActivityResult, so nothing is done here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void release(Context context) {
        // Destroys the client but keeps the reference, so getBillingManager() will not create a new
        // one afterwards.
        if (null != billingManager) {
            billingManager.destroy();
        }
    }


    //    ------------------------------------------------------------------------------------------
    // --------------------------------转换方法------------------------------------------------------
    //    ------------------------------------------------------------------------------------------

    /**
     * 将计费错误map转换为 StorePurchaseData -> PurchaseResult2 的map
     */
    public Map<StorePurchaseData, PurchaseResult2> convertPurchaseMap(Map<Purchase, BillingError> billMap) {
        // Each entry is converted on its own, so every converted purchase stays paired with the
        // converted error from the same entry.
        Map<StorePurchaseData, PurchaseResult2> submitFailSDataMap = new HashMap<>();

        for (Map.Entry<Purchase, BillingError> entry : billMap.entrySet()) {
            Purchase purchase = entry.getKey();
            BillingError billError = entry.getValue();

            StorePurchaseData purchaseData = toStorePurchase(purchase);
            PurchaseResult2 purchaseResult = toPurchaseResult(billError);
            submitFailSDataMap.put(purchaseData, purchaseResult);
        }

        return submitFailSDataMap;
    }

    /**
     * @return 将错误码对象转化为PurchaseResult2 对象
     */
    public PurchaseResult2 toPurchaseResult(BillingError billingError) {
        // A null error yields a PurchaseResult2 holding only its default values.
        PurchaseResult2 purchaseResult = new PurchaseResult2();
        if (null != billingError) {
            purchaseResult.setCode(billingError.getCode());
            purchaseResult.setMsg(billingError.getMessage());
            purchaseResult.setResult(billingError.getResult());
        }

        return purchaseResult;
    }


    /**
     * Null or empty input gives an empty list; records that fail to parse come out as null
     * Purchase entries in their original positions.
     */
    public List<Purchase> toPlatPurchases(List<StorePurchaseData> purchaseDatas) {
        List<Purchase> purchases = new ArrayList<>();
        if (purchaseDatas != null && purchaseDatas.size() > 0) {
            for (StorePurchaseData data : purchaseDatas) {
                Purchase temp = toPlatPurchase(data);
                purchases.add(temp);
            }
        }

        return purchases;
    }

    public List<StorePurchaseData> toStorePurchases(List<Purchase> purchaseDatas) {
        List<StorePurchaseData> purchases = new ArrayList<>();
        if (purchaseDatas != null && purchaseDatas.size() > 0) {
            for (Purchase data : purchaseDatas) {
                StorePurchaseData temp = toStorePurchase(data);
                purchases.add(temp);
            }
        }

        return purchases;
    }

    /**
     * Entries whose jsonData fails to parse become null SkuDetails in the result.
     */
    public List<SkuDetails> toSkuDetailsList(List<PurchaseProductDetails> productDetails) {
        List<SkuDetails> details = new ArrayList<>();
        if (productDetails != null && productDetails.size() > 0) {
            for (PurchaseProductDetails data : productDetails) {
                SkuDetails temp = toSkuDetails(data);
                details.add(temp);
            }
        }

        return details;
    }

    public List<PurchaseProductDetails> toProductDetailsList(List<SkuDetails> skuDetailsList) {
        List<PurchaseProductDetails> productDetails = new ArrayList<>();
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            for (SkuDetails data : skuDetailsList) {
                PurchaseProductDetails temp = toProductDetails(data);
                productDetails.add(temp);
            }
        }

        return productDetails;
    }

    /**
     * SkuDetail ---> PurchaseProductDetails
     */
    public PurchaseProductDetails toProductDetails(SkuDetails skuDetail) {
        PurchaseProductDetails productDetails = new PurchaseProductDetails(PlatformInfo.Platform.GOOGLEPLAY);
        if (skuDetail != null) {
            // Item type and type are both filled from getType.
            productDetails.setItemType(skuDetail.getType());
            productDetails.setProductId(skuDetail.getSku());
            productDetails.setType(skuDetail.getType());
            productDetails.setPrice(skuDetail.getPrice());
            productDetails.setTitle(skuDetail.getTitle());
            productDetails.setDescription(skuDetail.getDescription());
            productDetails.setJsonData(skuDetail.getOriginalJson());
            productDetails.setCurrencyCode(skuDetail.getPriceCurrencyCode());
            // Micros are kept as a string: a price of 0.99 has 990000 micros and is stored as
            // "990000".
            productDetails.setPriceMicros(String.valueOf(skuDetail.getPriceAmountMicros()));
        }
        return productDetails;
    }

    /**
     * PurchaseProductDetails ---> SkuDetail
     */
    public SkuDetails toSkuDetails(PurchaseProductDetails productDetails) {
        SkuDetails skuDetails = null;
        if (productDetails != null) {
            try {
                // Only jsonData is used and every other field of productDetails is ignored;
                // invalid JSON prints the exception and returns null.
                skuDetails = new SkuDetails(productDetails.getJsonData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skuDetails;
    }


    /**
     * Purchase ---> StorePurchaseData
     */
    public StorePurchaseData toStorePurchase(Purchase purchase) {
        // A null purchase yields an empty GOOGLEPLAY record rather than null, so lists built with
        // this method never hold null entries.
        StorePurchaseData storePurchaseData = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);

        if (purchase != null) {
            storePurchaseData.setOrderId(purchase.getOrderId());
            storePurchaseData.setPackageName(purchase.getPackageName());
            storePurchaseData.setProductId(purchase.getSku());
            // The purchase time in milliseconds is stored as a decimal string.
            storePurchaseData.setPurchaseTime(String.valueOf(purchase.getPurchaseTime()));
            storePurchaseData.setPurchaseState(purchase.getPurchaseState());


            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // The developer payload field carries the profile id from the purchase's account
            // identifiers, or an empty string when the purchase has none.
            String value = accountIdentifiers == null ? "" : accountIdentifiers.getObfuscatedProfileId();
            storePurchaseData.setDeveloperPayload(value);

            storePurchaseData.setPurchaseToken(purchase.getPurchaseToken());


            storePurchaseData.setSignature(purchase.getSignature());
            // The original JSON and the signature are kept because toPlatPurchase rebuilds a
            // Purchase from exactly these two values.
            storePurchaseData.setOriginPurchaseData(purchase.getOriginalJson());
        }
        return storePurchaseData;
    }

    /**
     * StorePurchaseData ---> Purchase
     */
    public Purchase toPlatPurchase(StorePurchaseData purchaseData) {
        Purchase purchase = null;

        if (purchaseData != null) {
            try {
                // No other field of purchaseData is used; a parse failure logs the record, prints
                // the exception and returns null.
                purchase = new Purchase(purchaseData.getOriginPurchaseData(), purchaseData.getSignature());
            } catch (JSONException e) {
                LogHelper.e(TAG, "toPlatPurchase storePurchaseData:" + StringUtils.objectToString(purchaseData));
                e.printStackTrace();
            }
        }
        return purchase;
    }
}
