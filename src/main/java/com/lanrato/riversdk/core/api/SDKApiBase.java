/*
 * Shared base of the SDK API editions. The constructor hands this object to
 * PurchaseBusinessFactory as its BusinessCreator. sqSDKInAppPurchase, onDestroy and
 * onActivityResult all reach the edition's business through that factory. sqSDKInAppPurchase
 * stores the game callback, builds a PurchaseInfo from the bundle and the configured mode, and
 * starts the flow. handleInit and errorCallback shape results into string maps for game callbacks.
 * The callback setters, the deprecated event report and the start, restart, pause, stop and
 * new-intent calls only log here.
 */
package com.lanrato.riversdk.core.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PurchaseBusinessFactory;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.share.ShareAction;
import com.lanrato.riversdk.core.share.SocialType;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptor;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptorInst;

import java.util.HashMap;
import java.util.Map;

/**
 * What every edition of the SDK API shares: game callbacks, purchase entry, init report and the
 * lifecycle calls the purchase business needs. Editions supply logins, pages and their purchase
 * business.
 */
public abstract class SDKApiBase extends RiverSDKApi implements PurchaseBusinessFactory.BusinessCreator {
    private static final String TAG = "SDKApiBase";

    protected ShareAction shareAction;

    public SDKApiBase() {
        // This runs before the edition's own field initialisers and constructor body, so the
        // edition's fields are still unset when the factory receives it.
        PurchaseBusinessFactory.setCreator(this);
    }

    public abstract void sqSDKSetLocalLanguage(Activity activity, int iso);

    public abstract void sqSDKGuestLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKFacebookLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKGoogleLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKTwitterLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKLineLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKNaverLogin(Activity activity, SDKCallback callback);

    public abstract void sqSDKBindPlatform(Activity activity, UserType userType, SDKCallback callback);

    public abstract void sqSDKUnbindPlatform(Activity activity, UserType userType, SDKCallback callback);

    public abstract void sqSDKSetAdChannelDataCallback(Activity activity, SDKCallback callback);

    public abstract void sqSDKReportServerCode(Activity activity, String serverCode, String roleId, String roleName);

    public abstract void sqSDKPresentLocalFAQView(Activity activity, ShowViewCallback callback);

    public abstract void sqSDKFacebookShare(Activity activity, String shareAwardId, String serverCode, String roleId,
                                            String roleName, String imagePath, SDKCallback callback);

    public abstract void sqSDKKakaoShare(Activity activity, String shareAwardId, String serverCode, String roleId,
                                         String roleName, String imagePath, SDKCallback callback);

    public abstract void sqSDKShareToSocialAPP(Activity activity, SocialType socialType, String shareAwardId,
                                               String imagePath, String serverCode, String roleId, String roleName,
                                               SDKCallback callback);

    public abstract void sqSDKOpenGameHelper(Activity activity);

    /**
     * The colour the purchase error dialog is drawn in.
     */
    protected abstract int getPurchaseErrDialogThemeColorRes(Context context);

    @Override
    public void sqSDKSetSwitchAccountCallback(SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKSetSwitchAccountCallback callback=" + callback);
    }

    public void sqSDKSetAccountBindCallback(SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKSetAccountBindCallback callback=" + callback);
    }

    @Deprecated
    public void sqSDKReportGoogleEvent(Context context, String eventName, String eventValue) {
        LogHelper.d(TAG, "sqSDKReportGoogleEvent eventName=" + eventName + " eventValue=" + eventValue);
    }

    @Override
    public boolean sqSDKhasLogin() {
        // Login state comes from the shared UserSession, not from any field of the edition.
        return UserSession.getInstance().isLoggedIn();
    }

    /**
     * Buys the product the game names in the bundle (PurchaseParamsKey keys) through the edition's
     * purchase business; the result also goes to the callback registered for PURCHASE.
     */
    @Override
    public void sqSDKInAppPurchase(Activity activity, Bundle params, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKInAppPurchase activity=" + activity + " params=" + params);
        // The callback is registered before the bundle is read. params must be non-null, because
        // its values are read directly.
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.PURCHASE, callback);
        // A missing string key gives null, and purchaseType falls back to 1 when absent.
        PurchaseInfo purchaseInfo = new PurchaseInfo(params.getInt("purchaseType", 1),
                params.getString("roleId"), params.getString("roleName"), params.getString("roleLevel"),
                params.getString("serverId"), params.getString("productId"), params.getString("cpOrderId"),
                params.getString("cpProductId"), params.getString("tagCurrency"), params.getString("tagMoney"),
                params.getString("productDesc"), params.getString("remark"));
        // The game's bundle cannot choose the mode; it comes only from the SDK config.
        purchaseInfo.setPurchaseMode(GameConfigManager.getInstance().getSdkConfig().getStringData("PURCHASE_MODE", "1"));
        // The same callback is passed to the flow directly as well as being stored above.
        getPurchaseBusiness().startPurchaseFlow(activity, purchaseInfo, callback);
    }

    /**
     * The purchase business of the configured PURCHASE_MODE (default "1").
     */
    public BasePurchaseBusiness getPurchaseBusiness() {
        return PurchaseBusinessFactory.getBusiness();
    }

    /**
     * Ends the start-up: tells the game the SDK is ready, with the app and game ids.
     */
    public void handleInit(Context context, DataMap config, SDKCallback initCallback) {
        // Code 1 reports success. The map carries the package name, the game, product and
        // publish-platform codes from config, and the device.
        Map<String, String> result = new HashMap<>();
        result.put("packageName", context.getPackageName());
        result.put("gid", config.getStringData("GAMECODE"));
        result.put("pid", config.getStringData("PRODUCTID"));
        result.put("ptCode", config.getStringData("RiverSDK.PublishPlatform"));
        // device is taken from GameConfigManager rather than from the passed config.
        result.put("device", GameConfigManager.getInstance().getDevice());
        LogHelper.d(TAG, "handleInit result=" + result);
        // With a null initCallback the result is only logged.
        if (initCallback != null) {
            initCallback.onResult(1, result);
        }
    }

    public void initWebInterceptor(Context context, String flavor,
                                   Class<? extends WebViewCacheInterceptor> interceptorClass) {
        // Delegates to the shared interceptor instance, passing flavor and the class unchanged.
        WebViewCacheInterceptorInst.getInstance().init(context, flavor, interceptorClass);
    }

    protected void errorCallback(int code, String msg, FailureCallback callback) {
        LogHelper.w(TAG, "errorCallback code=" + code + " msg=" + msg);
        if (callback == null) {
            return;
        }
        // For example, errorCallback(0, "timeout", cb) calls cb.onResult(0, {msg=timeout}); a null
        // callback leaves only the warning log.
        Map<String, String> result = new HashMap<>();
        result.put("msg", msg);
        callback.onResult(code, result);
    }

    @Override
    public void onStart(Activity activity) {
        LogHelper.d(TAG, "onStart activity=" + activity);
    }

    @Override
    public void onRestart(Activity activity) {
        LogHelper.d(TAG, "onRestart activity=" + activity);
    }

    @Override
    public void onPause(Activity activity) {
        LogHelper.d(TAG, "onPause activity=" + activity);
    }

    @Override
    public void onStop(Activity activity) {
        LogHelper.d(TAG, "onStop activity=" + activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        LogHelper.d(TAG, "onNewIntent activity=" + activity + " intent=" + intent);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Releases the destroyed Activity from the purchase business; nothing else is torn down
        // here.
        getPurchaseBusiness().releaseActivity(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result reaches the purchase business, whatever its request code.
        getPurchaseBusiness().onActivityResult(activity, requestCode, resultCode, data);
    }
}
