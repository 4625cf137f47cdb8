/*
 * Builds component objects from a fully qualified class-name string by calling their constructors
 * directly. createInstance handles three no-argument classes. createInstanceWithArgs picks a
 * constructor by checking the path, the number of argument types and each type's exact class. An
 * unknown path or an unmatched argument shape returns null, so callers must handle null.
 */
package com.lanrato.riversdk.component;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptor;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.GlobalSDKApplication;
import com.lanrato.riversdk.global.login.view.GlobalLoginContentView;
import com.lanrato.riversdk.global.purchase.view.GlobalPurchaseView;
import com.lanrato.riversdk.global.webview.GlobalWebviewInterceptor;
import com.lanrato.riversdk.global.webview.presenter.GlobalJSPresenter;
import com.lanrato.riversdk.global.webview.view.GlobalWebContentView;

public class ComponentFactory {
    public static Object createInstance(String path) {
        if ("com.lanrato.riversdk.global.webview.presenter.GlobalJSPresenter".equals(path)) {
            return new GlobalJSPresenter();
        } else if ("com.lanrato.riversdk.global.GlobalSDKApplication".equals(path)) {
            return new GlobalSDKApplication();
        } else if ("com.lanrato.riversdk.global.GlobalSDKApi".equals(path)) {
            return new GlobalSDKApi();
        }
        return null;
    }

    /**
     * Class objects are compared with ==, so an Activity subclass listed in argsType does not
     * match. args must line up with argsType, or the casts throw ClassCastException.
     */
    public static Object createInstanceWithArgs(String path, Class<?>[] argsType, Object[] args) {
        if ("com.lanrato.riversdk.global.webview.GlobalWebviewInterceptor".equals(path) && argsType.length == 1
                && WebViewCacheInterceptor.Callback.class == argsType[0]) {
            WebViewCacheInterceptor.Callback callback = (WebViewCacheInterceptor.Callback) args[0];
            return new GlobalWebviewInterceptor(callback);
        } else if ("com.lanrato.riversdk.global.webview.view.GlobalWebContentView".equals(path) && argsType.length == 2
                && Activity.class == argsType[0] && DataBundle.class == argsType[1]) {
            Activity activity = (Activity) args[0];
            DataBundle dataBundle = (DataBundle) args[1];
            return new GlobalWebContentView(activity, dataBundle);
        } else if ("com.lanrato.riversdk.global.purchase.view.GlobalPurchaseView".equals(path) && argsType.length == 2
                && Activity.class == argsType[0] && Bundle.class == argsType[1]) {
            Activity activity = (Activity) args[0];
            Bundle dataBundle = (Bundle) args[1];
            return new GlobalPurchaseView(activity, dataBundle);
        } else if ("com.lanrato.riversdk.global.login.view.GlobalLoginContentView".equals(path)) {
            // The login view accepts either (Activity, Bundle) or Activity alone. Any other shape
            // falls through to null.
            if (argsType.length == 2
                    && Activity.class == argsType[0] && Bundle.class == argsType[1]) {
                Activity activity = (Activity) args[0];
                Bundle dataBundle = (Bundle) args[1];
                return new GlobalLoginContentView(activity, dataBundle);
            } else if (argsType.length == 1
                    && Activity.class == argsType[0]) {
                Activity activity = (Activity) args[0];
                return new GlobalLoginContentView(activity);
            }
        }
        return null;
    }
}
