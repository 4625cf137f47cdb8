/*
 * Bridges a web page's JavaScript calls into native SDK actions. Most methods pass the page's raw
 * JSON string and the current activity to a GlobalJSPresenter. Where the page expects an answer, a
 * listener hands the presenter's callback name and JSON payload to invokeJSMethod, which calls the
 * page's named function. The rest feed the tracking singletons or the popup helper directly.
 * purchaseInfo is set by the host through setPurchaseInfo and is read by startPayPage and
 * trackSelectThird.
 */
package com.lanrato.riversdk.global.webview.model;

import android.webkit.JavascriptInterface;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.core.activity.ActivityCloser;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.WebOperationTrackManager;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.webveiew.model.SDKJSMethod;
import com.lanrato.riversdk.global.popup.GlobalPopupHelper;
import com.lanrato.riversdk.global.webview.presenter.GlobalJSPresenter;

import java.util.Map;

public class GlobalJSMethod extends SDKJSMethod {

    public static final String TAG = "GlobalJSMethod";

    /**
     * Result code set on the activity just before improveUserInfoSuccess finishes it, so the
     * screen that launched it can tell in onActivityResult that user info was completed.
     */
    public static final int RESULT_FINISH_USER_INFO = 100;

    /**
     * Each bridge instance owns its own presenter, and every forwarded call goes through it.
     */
    protected GlobalJSPresenter presenter = new GlobalJSPresenter();
    /**
     * Stays null until setPurchaseInfo is called; startPayPage and trackSelectThird pass it on as
     * it is.
     */
    protected PurchaseInfo purchaseInfo;

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    @JavascriptInterface
    public void closeWebview() {
        // JavascriptInterface methods run on a WebView background thread, so finishing the
        // activity is posted to the UI thread; nothing happens once the activity is gone.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.finishActivity(getActivity());
                }
            });
        }
    }

    @JavascriptInterface
    public void openBrowser(String params) {
        LogHelper.i(TAG, "bindAccount params = " + params);
        // Not posted to the UI thread; openInBrowser true makes the presenter hand the link to an
        // external browser instead of an in-app WebView.
        presenter.openLink(getActivity(), params, true);
    }

    @JavascriptInterface
    public void openWebView(final String url) {
        LogHelper.i(TAG, "openWebView=" + url);
        // Despite the parameter name, the string is parsed by openLink as JSON, so the page must
        // send an object with a url key.
        if (getActivity() != null && presenter != null) {
             getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.openLink(getActivity(), url, false);
                }
            });
        }
    }

    @JavascriptInterface
    public void bindAccount(String params) {
        LogHelper.i(TAG, "bindAccount params = " + params);
        // The presenter may fire this listener later, when binding completes; it relays the result
        // to the page function named in the request's callback key.
        presenter.bindAccount(getActivity(), params, new ActivityCloser.OnFinishedListener() {
            @Override
            public void onFinished(String method, String jsonData) {
                invokeJSMethod(method, jsonData);
            }
        });
    }

    @JavascriptInterface
    public void switchAccount(String params) {
        LogHelper.i(TAG, "swittchAccount");
        presenter.switchAccount(getActivity(), params, new ActivityCloser.OnFinishedListener() {
            @Override
            public void onFinished(String method, String jsonData) {
                invokeJSMethod(method, jsonData);
            }
        });
    }

    @JavascriptInterface
    public void logout(String params) {
        LogHelper.i(TAG, "logout");
        presenter.logout(getActivity());
    }

    @JavascriptInterface
    public void closeWebview(String params) {
        // Overload so the page can call closeWebview with an argument; the argument is ignored.
        closeWebview();
    }

    @JavascriptInterface
    public void startPayPage(String params) {
        // The JSON's way key picks Google Play or third-party recharge, using the purchase set by
        // the host.
        presenter.openRecharge(getActivity(), params, purchaseInfo);
    }

    @JavascriptInterface
    public void copyText(String params) {
        presenter.copyText(getActivity(), params);
    }

    @JavascriptInterface
    public void initPageInfo(String params) {
        LogHelper.i(TAG, "initPageInfo params = " + params);
        presenter.initPageInfo(getActivity(), params, new ActivityCloser.OnFinishedListener() {
            @Override
            public void onFinished(String method, String jsonData) {
                invokeJSMethod(method, jsonData);
            }
        });
    }

    @JavascriptInterface
    public void trackLoadTime(String params) {
        LogHelper.i(TAG, "trackLoadTime params = " + params);
        try {
            // Parsed into a raw Map; a parse failure, a null result or a missing WebView raises an
            // exception that is only printed, so the load time is dropped.
            Map map = JsonUtils.getGson().fromJson(params, Map.class);
            if(map.get("url") == null) {
                // Falls back to the URL currently loaded in the held WebView when the page does
                // not report one.
                map.put("url", webViewRef.get().getUrl());
            }
            RiverDataMonitor.getInstance().trackWebLoadTime(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void improveUserInfoSuccess(String params) {
        LogHelper.i(TAG, "improveUserInfoSuccess");
        // setResult and finish are posted to the UI thread; the result code 100 is what the
        // launching screen sees.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setResult(RESULT_FINISH_USER_INFO);
                getActivity().finish();
            }
        });
    }

    @JavascriptInterface
    public void pushOpStack(String params) {
        LogHelper.i(TAG, "pushOpStack=" + params);
        // The raw params string is recorded as one operation in the tracker, without being parsed
        // here.
        WebOperationTrackManager.getInstance().addOperation(params);
    }

    @JavascriptInterface
    public void changeStoreStatus(String params) {
        LogHelper.i(TAG, "changeStoreStatus=" + params);
        WebOperationTrackManager.getInstance().reportThirdPartPayResult(params);
    }

    @JavascriptInterface
    public void trackSelectThird(String params) {
        LogHelper.i(TAG,"trackSelectThird");
        // params is ignored; this only records that the third-party channel was chosen for the
        // current purchaseInfo.
        RiverDataMonitor.getInstance().trackConcretePurchase(purchaseInfo, "third_part");
    }

    @JavascriptInterface
    public void trackEvent(String jsonParams) {
        LogHelper.i(TAG, "trackEvent params = " + jsonParams);
        try {
            Map map = JsonUtils.getGson().fromJson(jsonParams, Map.class);
            // The JSON's eventName becomes the first (id) argument and eventKey the second;
            // eventValue must be a JSON object, otherwise the cast throws and the event is dropped
            // in the catch.
            String eventId = (String) map.get("eventName");
            String eventName = (String) map.get("eventKey");
            Map data = (Map) map.get("eventValue");

            // 统计
            RiverDataMonitor.getInstance().trackEvent(eventId, eventName, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void notifyVisit(String params) {
        LogHelper.i(TAG, "notifyVisit params = " + params);
        // The params string goes unparsed to the popup helper to record the visit.
        GlobalPopupHelper.getInstance().trackVisit(params);
    }

    @JavascriptInterface
    public void hideWindowWithinDays(String params) {
        LogHelper.i(TAG, "hideWindowWithinDays params = " + params);
        presenter.hideWindowWithinDays(getActivity(), params);
    }

    @JavascriptInterface
    public void initPopupInfo(String params) {
        LogHelper.i(TAG, "initPopupInfo params = " + params);
        // The reply carries the popup helper's filtered config to the page callback named in the
        // request.
        presenter.initPopupInfo(getActivity(), params, new ActivityCloser.OnFinishedListener() {
            @Override
            public void onFinished(String method, String jsonData) {
                invokeJSMethod(method, jsonData);
            }
        });
    }

    @JavascriptInterface
    public void onPopupWindowFinished(String params) {
        LogHelper.i(TAG, "onPopupWindowFinished");
        // Skipped when the bridge no longer holds a WebView.
        if (getWebView() != null) {
            GlobalPopupHelper.getInstance().onPopupWindowFinished(getActivity(), getWebView());
        }
    }


}
