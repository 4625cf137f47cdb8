/*
 * Constants for the global SDK variant. They cover the SDK name, the fully qualified class names
 * of the login, purchase, web-view, presenter and JS-method implementations (kept as strings
 * rather than class references), an encryption key field and the sdkCtrl key. They also include
 * two storage paths under external storage.
 */
package com.lanrato.riversdk.global.config;

import android.os.Environment;

import com.lanrato.riversdk.core.constant.BaseConstants;

public class GlobalConstants extends BaseConstants {

    public static final String SDK_NAME = "RiverSDK_GLOBAL";

    public static final String LOGIN_CONTENT_VIEW = "com.lanrato.riversdk.global.login.view.GlobalLoginContentView";
    public static final String PURCHASE_VIEW = "com.lanrato.riversdk.global.purchase.view.GlobalPurchaseView";
    public static final String JS_METHOD_CLASS = "com.lanrato.riversdk.global.webview.model.GlobalJSMethod";
    public static final String PRESENTER_CLASS = "com.lanrato.riversdk.global.webview.presenter.WVActivityPresenter";
    public static final String WEB_CONTENT_VIEW = "com.lanrato.riversdk.global.webview.view.GlobalWebContentView";


    public static final String ENC_KEY = "YOUR_ENC_KEY";
    public static final String SDK_CTRL = "sdkCtrl";

    /**
     * Evaluated once when the class is first loaded, so the path is fixed from then on;
     * GLOBAL_DATA_DIR appends a fixed folder under Android/data to it.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String GLOBAL_DATA_DIR = EXTERNAL_STORAGE_PATH + "/Android/data/globalexample";
}
