/*
 * Shows a full-screen, non-cancelable dialog that loads a privacy page into a pooled SDKWebView
 * and reports the user's choice through a DialogCallback. Decline calls onCancel at once and does
 * not dismiss the dialog. Accept does not confirm directly: it asks the page's JavaScript to run
 * showNextProtocol. Only the page's later call to viewProtocolFinish through the sdkCtrl bridge
 * dismisses the dialog and calls onConfirm. The protocolFinished flag is shared by the click
 * handler and the bridge, so the confirm path runs once per acceptance even if the page calls back
 * more than once.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.BaseDialog;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.core.webveiew.model.SDKJSMethod;
import com.lanrato.riversdk.global.webview.model.GlobalJSMethod;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;

public class GlobalWebPrivacyDialog extends BaseDialog implements View.OnClickListener{

    public static final String TAG = "GlobalWebPrivacyDialog";

    private Button declineButton;
    private Button acceptButton;
    private FrameLayout contentLayout;
    private ProgressBar progressBar;
    private ImageView iconView;

    /**
     * Taken from WebViewPool in initWebView rather than constructed here, and placed inside
     * contentLayout.
     */
    private SDKWebView webView;

    private Activity activity;

    private DialogCallback callback;

    /**
     * Only assigned in loadPage, which fills it from WebUrlBuilder.buildInstallServiceUrl while it
     * is empty.
     */
    private String url;

    // 当前页面是否已经处理了协议完成的回调标记(js方式有可能多次回调)
    private boolean protocolFinished = false;

    /**
     * initView runs inside the constructor, so the page starts loading before show is called. Back
     * presses and outside touches cannot close the dialog.
     */
    public GlobalWebPrivacyDialog(Activity activity, DialogCallback callback) {
        super(activity, ResourceUtils.getStyleId(activity, "g1_dialog_style"));

        this.activity = activity;
        this.callback = callback;
        initView();

        fullScreen();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Records a privacy-shown event every time a dialog is built. iconView must be bound before
     * setIconImage and the logo check use it. initWebView must run before addView, because webView
     * is null until then.
     */
    private void initView() {
        RiverDataMonitor.getInstance().trackShowPrivacy();

        View contentView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "g1_sdk_webview_privacy_layout"), null);
        declineButton = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "btn_decline"));
        acceptButton = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "btn_accept"));

        //添加多语言支持
        declineButton.setText(ResourceUtils.getString(getContext(), "g1_sdk_dialog_decline_btn_text"));
        acceptButton.setText(ResourceUtils.getString(getContext(), "g1_sdk_dialog_accept_btn_text"));

        declineButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);

        contentLayout = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "fl_content_view"));
        progressBar = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "pb_progress"));
        iconView = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "iv_sdk_icon"));
        setIconImage();
        initWebView();
        // A true RiverSDK.HideSDKLogo value makes the icon INVISIBLE, which keeps its layout
        // space. The default false leaves it shown.
        if (GameConfigManager.getInstance().getSDKConfig().getBoolData("RiverSDK.HideSDKLogo", false)) {
            iconView.setVisibility(View.INVISIBLE);
        }

        contentLayout.addView(webView);
        setContentView(contentView);

        loadPage();
    }

    /**
     * Links the pooled view to the progress bar and exposes a PrivacyJSMethod to page script under
     * the name sdkCtrl, which is how the page reaches viewProtocolFinish.
     */
    private void initWebView() {
        webView = WebViewPool.getInstance().obtain(activity);
        webView.setProgressBar(progressBar);

        SDKJSMethod jsMethod = new PrivacyJSMethod();
        jsMethod.setWebView(webView);
        webView.addJavascriptInterface(jsMethod, "sdkCtrl");
    }

    private void setIconImage() {
        if (iconView != null) {
            iconView.setImageResource(ResourceUtils.getDrawableId(activity.getApplicationContext(), "g1_sdk_icon"));
        }
    }

    private void loadPage(){
        if (StringUtils.isEmpty(url)) {
            url = WebUrlBuilder.buildInstallServiceUrl();
        }

        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        RiverDataMonitor.getInstance().trackViewClick(this, v);
        // Clears protocolFinished, so a viewProtocolFinish call that arrives later is not ignored.
        if (v.equals(declineButton)) {
            protocolFinished = false;
            if (callback != null) {
                callback.onCancel();
            }
        } else if (v.equals(acceptButton)) {
            StringBuilder evalString = new StringBuilder();
            String dataInfo = "";	// 协议通过的不需要传递额外的值
            // Builds two quoted JavaScript string arguments. With dataInfo empty, the result is
            // "showNextProtocol","".
            evalString.append("\"").append(PrivacyJSMethod.SHOWNEXTPROTOCOL).append("\"").append(",").append("\"").append(dataInfo).append("\"");
            // Acceptance is only requested here. Confirmation waits for the page to answer through
            // viewProtocolFinish.
            webView.invokeJSMethod(PrivacyJSMethod.JS_METHOD, evalString.toString());
        }
    }

    /**
     * Inner, non-static class, so its bridge method reads and sets the enclosing dialog's
     * protocolFinished and callback.
     */
    private class PrivacyJSMethod extends GlobalJSMethod {

        private static final String TAG = "PrivacyJSMethod";
        public static final String JS_METHOD	            = "callJavascriptMethod";

        public static final String SHOWNEXTPROTOCOL             = "showNextProtocol";

        /**
         * Called from page script through sdkCtrl. The first call sets protocolFinished, and
         * repeats return early. params is only logged. The dialog is dismissed before onConfirm,
         * so the callback sees it already closed.
         */
        @JavascriptInterface
        public void viewProtocolFinish(String params) {
            if (protocolFinished) {
                return;
            }
            protocolFinished = true;
            LogHelper.i(TAG, "viewProtocolFinish params = " + params);
            GlobalWebPrivacyDialog.this.dismiss();
            if (GlobalWebPrivacyDialog.this.callback != null) {
                GlobalWebPrivacyDialog.this.callback.onConfirm();
            }
        }
    }
}
