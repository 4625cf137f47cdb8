/*
 * Builds the web screen from the extras in its DataBundle and forwards the activity's lifecycle to
 * the web view. The constructor inflates the layout into this view and takes a web view from
 * WebViewPool. That is either the tagged preloaded one or a fresh one, which may get a bridge
 * object made by reflection. The constructor then puts the web view in the container and picks a
 * presenter that closes the screen or steps back. onCreate then loads the URL extra, and back
 * presses and title bar clicks go through the presenter.
 */
package com.lanrato.riversdk.core.webveiew.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ReflectionUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.activity.ActivityCloser;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.core.webveiew.model.SDKJSMethod;
import com.lanrato.riversdk.core.webveiew.model.WebviewOptions;

/**
 * The web screen's content: a title bar (back, close), a progress bar and a pooled SDKWebView.
 * It honours the WebViewActivity extras: URL, WEBVIEW_OPTIONS, JS_METHOD_CLASS_PATH with
 * INJECT_OBJECT_NAME, ACTIVITY_PRESENTER_CLASS_PATH, URL_PRELOADED with PRELOAD_WEBVIEW_TAG.
 */
public class DefaultWebContentView extends IContentView implements View.OnClickListener {

    public static final String TAG = "DefaultWebContentView";

    protected DataBundle dataBundle;
    protected WebviewOptions options;
    protected SDKWebView webView;
    protected SDKJSMethod jsMethod;
    protected ActivityCloser presenter;

    private final View backButton;

    public DefaultWebContentView(Activity activity, DataBundle dataBundle) {
        super(activity);
        this.dataBundle = dataBundle;
        Bundle data = dataBundle.getData();
        // Missing options fall back to an all-default instance, so options is never null after
        // this point.
        options = data.getParcelable(WebViewActivity.WEBVIEW_OPTIONS);
        if (options == null) {
            options = new WebviewOptions();
        }
        LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "r1_sdk_webview_layout"), this);
        // Kept in a field because onClick tells the back button from the close button by comparing
        // the view itself.
        backButton = findViewById(ResourceUtils.getResourceId(activity, "btn_webview_back"));
        backButton.setOnClickListener(this);
        findViewById(ResourceUtils.getResourceId(activity, "btn_webview_close")).setOnClickListener(this);
        if (options.isHideTitleBar()) {
            findViewById(ResourceUtils.getResourceId(activity, "rl_webview_title_bar")).setVisibility(View.GONE);
        }

        if (data.getBoolean(WebViewActivity.URL_PRELOADED)) {
            // The page was loaded, with its bridge, before the screen opened.
            webView = WebViewPool.getInstance().acquire(activity, data.getString(WebViewActivity.PRELOAD_WEBVIEW_TAG));
        } else {
            webView = WebViewPool.getInstance().obtain(activity);
            String jsMethodPath = data.getString(WebViewActivity.JS_METHOD_CLASS_PATH);
            String injectName = data.getString(WebViewActivity.INJECT_OBJECT_NAME);
            // A bridge needs both the class and the name the page uses to reach it; if either is
            // empty, no object is injected.
            if (StringUtils.isNotEmpty(jsMethodPath) && StringUtils.isNotEmpty(injectName)) {
                jsMethod = (SDKJSMethod) ReflectionUtils.newInstance(jsMethodPath, new Class[0], new Object[0]);
            }
            // Also skips a null result from ReflectionUtils.newInstance, so the web view is used
            // without a bridge.
            if (jsMethod != null) {
                // The web view is handed to the bridge before injection so the bridge can call
                // back into the page. SDKJSMethod keeps only a weak reference to it.
                jsMethod.setWebView(webView);
                webView.addJavascriptInterface(jsMethod, injectName);
            }
        }
        webView.setProgressBar(findViewById(ResourceUtils.getResourceId(activity, "pb_webview_progress")));
        // A transparent page needs the web view's own background cleared; otherwise this whole
        // content view gets a white background behind the page.
        if (options.isTransparentBackground()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.WHITE);
        }
        ViewGroup container = findViewById(ResourceUtils.getResourceId(activity, "fl_webview_container"));
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String presenterPath = data.getString(WebViewActivity.ACTIVITY_PRESENTER_CLASS_PATH);
        if (StringUtils.isNotEmpty(presenterPath)) {
            // The named class must extend ActivityCloser and have a no-argument constructor,
            // because the result is cast to ActivityCloser.
            presenter = (ActivityCloser) ReflectionUtils.newInstance(presenterPath, new Class[0], new Object[0]);
        }
        if (presenter == null) {
            // If no presenter class is given or none could be made, the plain ActivityCloser is
            // used, so presenter is never null in the handlers below.
            presenter = new ActivityCloser();
        }
    }

    @Override
    public void onCreate(Activity activity) {
        String url = dataBundle.getStringData(WebViewActivity.URL);
        LogHelper.d(TAG, "onCreate url = " + url);
        // Loading starts here, after construction, so the web view is already in the container
        // when the page begins to load.
        webView.load(url);
    }

    @Override
    public WebviewOptions getWebviewOptions() {
        return options;
    }

    @Override
    public void onBackPressed() {
        // With backToFinish the hardware back key closes the screen at once. Otherwise it first
        // steps back through the page history, like the title bar's back button.
        if (options.isBackToFinish()) {
            presenter.finishActivity(mActivity);
        } else {
            presenter.goBackOrFinish(mActivity, webView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            presenter.goBackOrFinish(mActivity, webView);
        } else {
            // Any other click, which here can only be the close button, finishes the screen.
            presenter.finishActivity(mActivity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // This and the other lifecycle calls below are passed straight to the web view.
        webView.onResume();
    }

    @Override
    public void onPause(Activity activity) {
        webView.onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
        webView.onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        webView.onActivityResult(activity, requestCode, resultCode, data);
    }
}
