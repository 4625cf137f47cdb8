/*
 * Routes a purchase either to the in-app store flow or to a web recharge page, and hands order
 * creation, delivery and parameter building to a GlobalPurchaseRequester. startPurchaseFlow runs
 * in a fixed order: it may set a trans id, asks the server through queryOrders whether third-party
 * payment is open, caches the purchase, then picks the path from the stored flag and the
 * configured publish platform. The flag lives in the shared purchaseDao, which queryOrders writes
 * and startPurchaseFlow reads.
 */
package com.lanrato.riversdk.global.purchase.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.constant.PlatformConstants;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.business.PurchaseEventHandler;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import java.util.Map;

import org.json.JSONObject;

@ApiMarker
public class GlobalPurchaseBusiness extends BasePurchaseBusiness {
    private static final String TAG = "GlobalPurchaseBusiImpl";

    /**
     * The superclass constructor supplies purchaseDao, and the requester gets that same object, so
     * both read and write one third-party payment flag.
     */
    public GlobalPurchaseBusiness() {
        super();
        delegate = new GlobalPurchaseRequester(purchaseDao);
    }

    @Override
    public void startPurchaseFlow(final Activity activity, final PurchaseInfo purchaseInfo, SDKCallback customCallback) {
        // Mode "2" is the only case that gets a generated trans id. It is set before queryOrders
        // and cachePurchaseInfo so that both receive the updated object.
        if (purchaseInfo.getPurchaseMode().equals("2")) {
            purchaseInfo.setTransId(PayloadValidator.generateTransId(purchaseInfo));
        }
        queryOrders(activity, purchaseInfo);

        cachePurchaseInfo(activity, purchaseInfo);

        // An empty or missing publish platform falls back to "googlePlay", so an unconfigured game
        // is checked against PLATFORMLIST as a Google Play build.
        String publishPlatform = GameConfigManager.getInstance().getPlatformConfig().getStringData("RiverSDK.PublishPlatform");
        if (TextUtils.isEmpty(publishPlatform)) {
            publishPlatform = "googlePlay";
        }
        // Falls back to the web purchase when third-party payment is open or the platform is not a store platform
        if (!(!purchaseDao.isThirdPaymentOpen(activity)
                && PlatformConstants.PLATFORMLIST.contains(publishPlatform))) {
            LogHelper.i(TAG, "sqSDKInAppPurchase googlePlay:" + publishPlatform);
            openWebPurchase(activity, purchaseInfo, customCallback);
        } else {
            // The store path is taken only when the flag is false and the platform is in
            // PLATFORMLIST. For example, a false flag with "googlePlay" in the list lands here.
            RiverDataMonitor.getInstance().trackConcretePurchase(purchaseInfo, "google");
            startPurchase(activity, purchaseInfo);
        }
    }

    @Override
    public void queryOrders(final Activity activity, final PurchaseInfo purchaseInfo) {
        // The server's answer maps onto the shared flag. A result of 1 opens third-party payment,
        // and any other result or a network error closes it. Only the error path is also tracked
        // as a purchase error.
        delegate.queryStoreOrders(activity, purchaseInfo, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject data) {
                purchaseDao.setThirdPaymentOpen(activity, true);
            }

            @Override
            public void onFailure(int code, String msg) {
                purchaseDao.setThirdPaymentOpen(activity, false);
            }

            @Override
            public void onError(int errorCode, String msg) {
                purchaseDao.setThirdPaymentOpen(activity, false);
                PurchaseEventHandler.trackPurchaseError(purchaseInfo, errorCode, msg);
            }
        });
    }

    @Override
    public void openWebPurchase(final Activity activity, final PurchaseInfo purchaseInfo, final SDKCallback customCallback) {
        // First shows the view with code 20070 and the localized notice, then opens the recharge
        // page for the same purchase.
        showViewThenRetry(purchaseInfo, 20070, ResourceUtils.getString(activity, "r1_thrid_payment_close"), customCallback);
        WebViewLauncher.openRechargeView(activity, purchaseInfo);
    }

    @Override
    public String getViewClassName() {
        return "com.lanrato.riversdk.global.purchase.view.GlobalPurchaseView";
    }


    @Override
    public void createOrder(Activity activity, PurchaseInfo purchaseInfo, final PurchaseProductDetails productDetails, Bundle extra, final PurchaseCallback<OrderInfo> customCallback) {
        // The caller's callback is wrapped so that the order result arrives together with the
        // purchase and product details it was made for.
        delegate.createOrder(activity, purchaseInfo, productDetails, extra, new PurchaseDetailsCallback(purchaseInfo, productDetails, customCallback));
    }

    @Override
    public void consumeProduct(Activity activity, final PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle extra, final PurchaseCallback<PurchaseResult> customCallback) {
        delegate.consumeProduct(activity, purchaseInfo, storePurchaseData, extra, new ProductPurchaseCallback(customCallback));
    }

    @Override
    public Map<String, String> buildExtraParams(PurchaseInfo purchaseInfo, StorePurchaseData storePurchaseData, Bundle extra) {
        return delegate.buildExtraParams(purchaseInfo, storePurchaseData, extra);
    }

    @Override
    public Map<String, String> buildExtras(OrderInfo orderInfo, StorePurchaseData storePurchaseData) {
        // The order is turned back into a PurchaseInfo. "url" is dropped because the requester
        // stores the delivery endpoint under that key rather than a request value.
        PurchaseInfo purchaseInfo = prepareInfo(orderInfo);
        Map<String, String> extras = buildExtraParams(purchaseInfo, storePurchaseData, null);
        extras.remove("url");
        return extras;
    }

    @Override
    public String getChannelName(PlatformInfo.Platform platform) {
        return delegate.getChannelName(platform);
    }

    @Override
    public void contactCS(Activity activity) {
        // Builds a FAQ web URL with no extra parameters and opens it in the web view.
        String url = WebViewLauncher.buildWebUrl(activity, WebViewUtil.WebType.FAQ, null);
        WebViewLauncher.openUrl(activity, url);
    }
}
