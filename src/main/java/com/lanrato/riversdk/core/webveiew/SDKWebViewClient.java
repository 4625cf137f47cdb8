/*
 * Handles page-load events for a WebView. It shows an optional loading dialog when a page starts
 * and dismisses it when the page finishes, each step checked against the dialog's context.
 * Resource requests go through the WebViewCacheInterceptorInst singleton, and load errors are
 * logged and reported to RiverDataMonitor. On SSL errors it opens a dialog that names the primary
 * error and cancels the load from either button.
 */
package com.lanrato.riversdk.core.webveiew;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.Nullable;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.utils.RiverAutoTrackHelper;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptorInst;

public class SDKWebViewClient extends WebViewClient {

    public static final String TAG = "SDKWebViewClient";

    protected Context         context;
    /**
     * Optional; with null, page events do not show or hide anything.
     */
    protected Dialog          loadingDialog;
    /**
     * Set through setSDKWebView.
     */
    protected SDKWebView      webView;

    public SDKWebViewClient(final Context context) {
        this(context, null);
    }

    public SDKWebViewClient(final Context context, final Dialog dialog) {
        this.context = context;
        this.loadingDialog = dialog;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogHelper.i(TAG, "SDKWebViewClient onPageStarted: " + url);
        showLoading();
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        LogHelper.e(TAG, "SDKWebViewClient onReceivedSslError error=" + StringUtils.stringify(error));
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityValid(activity)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = "SSL Certificate error.";
            if (null != error) {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
            }
            message += " The page was not loaded.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    /** R1 sdk 自己打点事件:弹框选择 */
                    RiverAutoTrackHelper.trackDialogClick(dialog,which);
                    // Both buttons call cancel, so the page with the failing certificate is never
                    // loaded.
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    /** R1 sdk 自己打点事件:弹框选择 */
                    RiverAutoTrackHelper.trackDialogClick(dialog,which);
                    handler.cancel();
                }
            });
            builder.create().show();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
    }

    @Override
    @Nullable
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // The older URL-only overload, sent to the same interceptor singleton.
        return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Keeps the default WebViewClient behaviour for URL navigation.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogHelper.e(TAG, "SDKWebViewClient onReceivedError url: " + failingUrl + " errorCode:" + errorCode + " description:" + description);
        //通过 RiverDataMonitor 上报错误信息
        RiverDataMonitor.getInstance().trackWebLoadError(failingUrl,description,errorCode);
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        LogHelper.e(TAG, "SDKWebViewClient onReceivedError url=" + (null == request ? "null" : StringUtils.stringify(request.getUrl())));
        LogHelper.e(TAG, "SDKWebViewClient onReceivedError method=" + (null == request ? "null" : request.getMethod()));
        LogHelper.e(TAG, "SDKWebViewClient onReceivedError error=" + StringUtils.stringify(error));
        // The report is sent only on API 23 and above, where WebResourceError exposes
        // getDescription and getErrorCode; on lower levels the error is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //通过 RiverDataMonitor 上报错误信息
            RiverDataMonitor.getInstance().trackWebLoadError(request.getUrl().toString(),error.getDescription().toString(),error.getErrorCode());
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        LogHelper.i(TAG, "SDKWebViewClient onPageFinished: " + url);
        hideLoading();
    }

    public void setSDKWebView(SDKWebView sdkWebView) {
        this.webView = sdkWebView;
    }

    /**
     * Shown only when a dialog was given and ActivityUtils reports its context as valid;
     * hideLoading uses the same guard.
     */
    protected void showLoading() {
        if (null != loadingDialog && ActivityUtils.isContextValid(loadingDialog.getContext())) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (null != loadingDialog && ActivityUtils.isContextValid(loadingDialog.getContext())) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Resolves the hosting Activity the same way as FileChooserWebChromeClient: the context
     * itself, or the base of a MutableContextWrapper, or null.
     */
    private Activity getActivity() {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            Context baseContext = context;
            if (context instanceof MutableContextWrapper) {
                baseContext = ((MutableContextWrapper) context).getBaseContext();
            }
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        return null;
    }
}
