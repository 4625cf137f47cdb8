package com.lanrato.riversdk.core.webveiew.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;

import java.util.Map;

/**
 * Builds page URLs from parameter maps and opens them in the SDK web screen or the browser.
 */
public class WebViewUtil {

    public static final String TAG = "WebViewUtil";

    public enum WebType {
        FAQ, RECHARGE, SELECT_RECHARGE, ACCOUNT, NOTIFICATION_FUNCTION, FLOATVIEW_MENU, WRITE_USER_INFO
    }

    /**
     * The "url" entry is the base; every other entry is appended as an encoded query parameter.
     * Without a "url" entry the result is empty.
     */
    public static String buildUrl(Map<String, String> params) {
        String url = params.get("url");
        if (StringUtils.isEmpty(url)) {
            LogHelper.w(TAG, "buildUrl the url is empty!");
            return "";
        }
        StringBuilder builder = new StringBuilder(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if ("url".equals(entry.getKey())) {
                continue;
            }
            char last = builder.charAt(builder.length() - 1);
            if (last != '?' && last != '&') {
                builder.append(builder.indexOf("?") < 0 ? '?' : '&');
            }
            builder.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * Opens the url in WebViewActivity with its default content view.
     */
    public static void openWebView(Activity activity, String url) {
        if (StringUtils.isEmpty(url)) {
            LogHelper.i(TAG, "openWebView the url is empty!");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, url);
        activity.startActivity(intent);
    }

    public static void openBrowser(Activity activity, String url) {
        if (StringUtils.isEmpty(url)) {
            LogHelper.i(TAG, "openBrowser the url is empty!");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "openBrowser no activity for url = " + url);
        }
    }
}
