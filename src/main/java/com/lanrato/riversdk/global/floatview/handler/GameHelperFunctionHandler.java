/*
 * Supplies the floating menu's behaviour. It opens the helper screen, fetches and caches the
 * function list from the server, reports whether any entry has a red dot, reports clicks, and
 * routes menu taps to a browser or an in-app web view. fetchFunctionList parses the server JSON
 * into a FunctionInfo and stores both its URL and the whole object through GlobalLoginDao.
 * onMenuItemClick clears the tapped entry's red dot, asks the server to mark it read and saves the
 * FunctionInfo back. The saved object should therefore be the one whose function list holds the
 * tapped entry. It then reports the click and opens the entry's link.
 */
package com.lanrato.riversdk.global.floatview.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.floatview.handler.FloatViewFunctionHandler;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.model.MenuFunctionInfo;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.business.ActionRequests;
import com.lanrato.riversdk.global.floatview.GameHelperActivity;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * @fun 浮标实现类
 */
public class GameHelperFunctionHandler implements FloatViewFunctionHandler {

    public static final String TAG = GameHelperFunctionHandler.class.getSimpleName();

    /**
     * Compared with an entry's FUNCTION_TYPE to decide whether opening it also records a user
     * center event.
     */
    public static final String USER_CENTER_TYPE = "user_center";

    @Override
    public boolean openGameHelper(Activity currentActivity, FunctionInfo info) {
        //开启sdk浮标
        Intent intent = new Intent(currentActivity, GameHelperActivity.class);
        currentActivity.startActivity(intent);

        return true;
    }

    @Override
    public boolean hasRedPoint(FunctionInfo info) {
        boolean hasRedPoint = false;

        // A null info, a null list or an empty list all yield false.
        if (info == null || info.getFunction_lists() == null || info.getFunction_lists().size() == 0) {
            return hasRedPoint;
        }

        int size = info.getFunction_lists().size();

        // The loop stops at the first entry flagged "1". For example, flags ["0","1","1"] return
        // true after checking the second entry.
        for (int i = 0; i < size; i++) {
            // Elements of the function list are expected to be MenuFunctionInfo. Any other type
            // fails here.
            MenuFunctionInfo fun = info.getFunction_lists().get(i);

            if ("1".equals(fun.getHAS_RED_POINT())) {
                hasRedPoint = true;
                break;
            }
        }


        return hasRedPoint;
    }

    @Override
    public void statisticClick(Activity activity, String ext, String function_name, String functionType) {
        LogHelper.w(TAG, "statisticClick ext=" + ext + " function_name=" + function_name + " functionType=" + functionType);

        // The call is always logged, but without a function type nothing is sent to the server.
        if (StringUtils.isEmpty(functionType)) {
            return;
        }

        ActionRequests.reportClick(activity, ext, function_name, functionType);
    }

    @Override
    public void fetchFunctionList(final Context context, final ResultCallback<FunctionInfo> callback) {
        ActionRequests.getSdkParam(context, new ResultCallback<JSONObject>() {


            @Override
            public void onSuccess(int code, JSONObject jsonObject) {
                LogHelper.i(TAG, "getFunsList onSuccess statusCode = " + code + " jsonObject = " + StringUtils.toJsonString(jsonObject));
                // A null body is turned into onError with code 0, so callers get an error rather
                // than a null success.
                if (jsonObject == null) {
                    callback.onError(0, "server error!!!");
                    return;
                }
                FunctionInfo functionInfo = null;

                Gson gson = JsonUtils.getGson();
                try {
                    functionInfo = gson.fromJson(jsonObject.toString(), FunctionInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A JSON that does not match FunctionInfo is reported through onError with the
                    // exception text, and nothing is cached.
                    callback.onError(0, e.toString());
                    return;
                }

                // The URL is saved before the whole object, and only a non-null result is
                // persisted.
                if (functionInfo != null) {
                    //保存浮标的链接，用于打开浮标
                    GlobalLoginDao.getInstance().setFloatViewUrl(context, functionInfo.getSdk_url());

                    //写入数据
                    GlobalLoginDao.getInstance().setFloatViewFunInfo(context, functionInfo);
                }

                // Success is reported with code 1 whatever the server's status code was, and the
                // result can be null, so callers must check it.
                callback.onSuccess(1, functionInfo);
            }

            @Override
            public void onFailure(int code, String msg) {

                LogHelper.w(TAG, "getFunsList onFailure statusCode = " + code + " error msg = " + msg);
                // Failures and errors are passed on with the server's own code and message.
                callback.onFailure(code, msg);
            }

            @Override
            public void onError(int code, String msg) {

                LogHelper.e(TAG, "getFunsList onError code=" + code + " msg = " + msg);
                callback.onError(code, msg);
            }

        });
    }


    @Override
    public boolean onMenuItemClick(Activity activity, FunctionInfo functionInfo, MenuFunctionInfo info) {
        // Either argument being null returns false before any red dot, report or navigation work
        // happens.
        if (functionInfo == null || info == null) {
            return false;
        }

        String function_type = info.getFUNCTION_TYPE();
        String function_open = info.getFUNCTION_OPEN();
        String function_NAME = info.getFUNCTION_NAME();
        String function_link = info.getFORWARD_LINK();
        Bundle data = new Bundle();
        // The link is stored under "url" even when it is null; the web view launchers receive it
        // in this bundle.
        data.putString("url", function_link);

        //清除小红点
        this.clearRedPoint(activity, functionInfo, info);
        //埋点
        statisticClick(activity, "1", function_NAME, function_type);

        if (USER_CENTER_TYPE.equals(info.getFUNCTION_TYPE())) {

            //如果是用户中心，需要传入一个标识，便于埋点
            RiverDataMonitor.getInstance().trackUserCenter("open");
        }

        // The open mode is compared exactly: "browser" goes to startWebViewWithType, "webview" to
        // openWebView, and any other value opens nothing.
        if ("browser".equals(function_open)) {

            //跳转第三方浏览器
            WebViewLauncher.startWebViewWithType(activity, WebViewUtil.WebType.FLOATVIEW_MENU, data);

        } else if ("webview".equals(function_open)) {

            WebViewLauncher.openWebView(activity, WebViewUtil.WebType.FLOATVIEW_MENU, data);

        }

        return true;
    }


    /**
     * 清除小红点
     *
     * @param activity
     * @param funinfo
     * @param info
     */
    private void clearRedPoint(Activity activity, FunctionInfo funinfo, MenuFunctionInfo info) {

        if (info != null) {
            // Only an entry flagged "1" is changed. The local flag is set to "0" first, then the
            // server is told, and then the whole FunctionInfo is saved so the cleared dot survives
            // a reload from storage.
            if ("1".equals(info.getHAS_RED_POINT())) {
                info.setHAS_RED_POINT("0");

                setUnreadState(activity, info.getFUNCTION_CONFIG_ID());
                this.saveFunctionInfo(activity, funinfo);
            }
        }
    }

    /**
     * 设置未读状态
     *
     * @param activity
     * @param configId
     */
    public void setUnreadState(Activity activity, String configId) {

        LogHelper.w(TAG, "setUnreadState configId=" + configId);

        // Without a config id no server request is made. The caller has already cleared the local
        // flag by then, so only the cached state records the change.
        if (StringUtils.isEmpty(configId)) {
            return;
        }

        //更新已读状态
        ActionRequests.clearRedPoint(activity, configId);
    }

    /**
     * @param activity
     * @param info
     */
    private void saveFunctionInfo(Activity activity, FunctionInfo info) {
        // Overwrites the cached function info with the object passed in, including the red dot
        // flags changed on its entries.
        GlobalLoginDao.getInstance().setFloatViewFunInfo(activity, info);
    }

}
