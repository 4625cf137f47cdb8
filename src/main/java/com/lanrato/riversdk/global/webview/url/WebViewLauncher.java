/*
 * Starts the SDK's WebViewActivity on a page that is either chosen by WebType or given as a URL.
 * buildWebUrl picks the matching WebUrlBuilder method and serializes its map with the inherited
 * buildUrl. The open methods then go through createWebIntent, which fixes the JS bridge class,
 * injected object name, presenter and content view, and start the activity either normally or for
 * a result. An empty URL, such as the one produced for an unhandled WebType, makes createWebIntent
 * return null, and nothing is started.
 */
package com.lanrato.riversdk.global.webview.url;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.config.GlobalConfig;

public class WebViewLauncher extends WebViewUtil{

    public static final String TAG = "GlobalWebViewUtil";

    /**
     * INFO.加载Web界面
     *  @param location 构造Url所需的数据性容器元素
     */
    public static void openWebView(Activity activity, WebType webType, Bundle location) {
        openUrl(activity, buildWebUrl(activity, webType, location));
    }

    /**
     * INFO.加载Web界面，携带返回效果
     */
    public static void openWebViewForResult(Activity activity, WebType webType, Bundle location, int requestCode) {
        openUrlForResult(activity, buildWebUrl(activity, webType, location), requestCode);
    }

    /**
     * INFO.直接打开充值页面
     * @param activity 用于构造Intent，并启动Activity之上下文
     * @param mPurchaseInfo 通过构造Bundle传递业务点
     */
    public static void openRechargeView(Activity activity, PurchaseInfo mPurchaseInfo) {
        // The same bundle feeds both the URL builder and the Intent extras, so the page also
        // receives the PurchaseInfo. The select-recharge page is used, not RECHARGE.
        Bundle bundle = new Bundle();
        bundle.putSerializable("purchase_info", mPurchaseInfo);
        startWebActivity(activity, buildWebUrl(activity, WebType.SELECT_RECHARGE, bundle), "com.lanrato.riversdk.global.webview.view.GlobalWebContentView", bundle);
    }

    /**
     * =================================================================================================================
     * INFO.构造Intent，加载索要跳转至的界面
     * =================================================================================================================
     */

    public static void openUrl(Activity activity, String url) {
        startWebActivity(activity, url, "com.lanrato.riversdk.global.webview.view.GlobalWebContentView", null);
    }

    public static void openUrlWithBundle(Activity activity, String url, Bundle bundle) {
        startWebActivity(activity, url, "com.lanrato.riversdk.global.webview.view.GlobalWebContentView", bundle);
    }

    public static void openUrlForResult(Activity activity, String url, int requestCode) {
        startWebActivityForResult(activity, url, "com.lanrato.riversdk.global.webview.view.GlobalWebContentView", null, requestCode);
    }

    private static void startWebActivity(Activity activity, String url, String contentViewPath, Bundle extra) {
        Intent intent = createWebIntent(activity, url, contentViewPath, extra);

        // A null intent means the URL was empty; the call then does nothing.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
    private static void startWebActivityForResult(Activity activity, String url, String contentViewPath, Bundle extra, int requestCode) {
        Intent intent = createWebIntent(activity, url, contentViewPath, extra);

        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns null after logging when url is null or empty. The fixed extras name the JS bridge
     * class that the page sees as "sdkCtrl", the presenter and the content view.
     */
    public static Intent createWebIntent(Activity activity, String url, String contentViewPath, Bundle extra) {
        if (StringUtils.isEmpty(url)) {
            LogHelper.i(TAG, "openWebView the url is empty!");
            return null;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);

        intent.putExtra("JS_METHOD_CLASS_PATH", "com.lanrato.riversdk.global.webview.model.GlobalJSMethod");

        intent.putExtra("INJECT_OBJECT_NAME", "sdkCtrl");

        intent.putExtra("ACTIVITY_PRESENTER_CLASS_PATH", "com.lanrato.riversdk.global.webview.presenter.WVActivityPresenter");

        intent.putExtra("CONTENT_VIEW_PATH", contentViewPath);

        intent.putExtra("URL", url);

        // extra is merged last, so a key such as "URL" in it replaces the fixed value.
        if(extra != null){
            intent.putExtras(extra);
        }

        return intent;
    }

   /**
    *  启动对应类型之界面 ==TYPES==>Webview/==TYPE==>Url
    */
    public static void startWebViewWithType(Activity activity, WebType webType, Bundle bundleExtras) {
        // Builds the URL for the type, then passes that string to the openWebView overload taking
        // the URL.
        openWebView(activity, buildWebUrl(activity, webType, bundleExtras));
    }

    /**
     * INFO.构造URL业务选型箱
     */
    public static String buildWebUrl(Context mContext, WebType webType, Bundle bundleExtras){
        // Each case serializes its builder's map. FAQ, NOTIFICATION_FUNCTION, FLOATVIEW_MENU and
        // WRITE_USER_INFO come back wrapped in a direct-login request, and ACCOUNT also logs a
        // user-center open.
        StringBuilder mUrlBuilder = new StringBuilder();

        switch (webType) {
            case FAQ:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildMyListParams()));
                break;
            case RECHARGE:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildRechargeParams(mContext, bundleExtras)));
                break;
            case SELECT_RECHARGE:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildSelectRechargeParams(mContext, bundleExtras)));
                break;
            case ACCOUNT:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildLoginParams(GlobalConfig.getPlatformBaseUrl() + "platform/passport.html#/home")));
                break;
            case NOTIFICATION_FUNCTION:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildNotificationParams(mContext, bundleExtras)));
                break;
            case FLOATVIEW_MENU:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildFloatMenuParams(mContext, bundleExtras)));
                break;
            case WRITE_USER_INFO:
                mUrlBuilder.append(buildUrl(WebUrlBuilder.buildWriteUserInfoParams(mContext)));
                break;
            // An unhandled type leaves the builder empty and returns "", which createWebIntent
            // treats as no page.
            default:
                break;
        }
        return mUrlBuilder.toString();
    }
}
