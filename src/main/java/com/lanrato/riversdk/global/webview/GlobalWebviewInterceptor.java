/*
 * Fetches the webview preload configuration from the webview_op/pull endpoint and turns it into a
 * CacheEntryData for the caller. Relative HTML paths are first made absolute. If preload is off,
 * interception is closed and the data is returned as it is. Otherwise a tracking interceptor is
 * registered for the preload pages and cached entries, the HTML list is given to the base
 * interceptor, and the data is saved before success is reported.
 */
package com.lanrato.riversdk.global.webview;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.interceptor.TrackNetworkInterceptor;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptor;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheManager;
import com.lanrato.riversdk.core.webveiew.model.CacheEntry;
import com.lanrato.riversdk.core.webveiew.model.CacheEntryData;
import com.lanrato.riversdk.core.webveiew.utils.HttpRequestUtils;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlobalWebviewInterceptor extends WebViewCacheInterceptor {

    public GlobalWebviewInterceptor(Callback callback) {
        super(callback);
    }

    @Override
    public void getStaticResourceList(final ResultCallback<CacheEntryData> callback) {
        // Request failures and errors are passed straight through. Only a successful JSON response
        // goes on to parsing.
        HttpRequestUtils.request(mContext, GlobalConfig.getApiUrl() + "webview_op/pull", new ResultCallback<JSONObject>() {

            @Override
            public void onSuccess(int requestId, JSONObject data) {
                handleSuccessResult(mContext, data, callback);
            }

            @Override
            public void onFailure(int requestId, String errorMsg) {
                callback.onFailure(requestId, errorMsg);
            }

            @Override
            public void onError(int requestId, String errorMsg) {
                callback.onError(requestId, errorMsg);
            }
        });
    }

    /**
     * Each return path makes exactly one callback call: onError with code 0 for parse problems, or
     * onSuccess with code 1.
     */
    private void handleSuccessResult(Context context, JSONObject data, ResultCallback<CacheEntryData> callback) {
        Gson gson = JsonUtils.getGson();
        CacheEntryData cacheEntryData;
        try {
            cacheEntryData = gson.fromJson(data.toString(), CacheEntryData.class);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(0, e.toString());
            return;
        }

        // A null result is reported as an error, just like a parse failure, and the raw data is
        // logged.
        if (cacheEntryData == null) {
            LogHelper.e(TAG, "cacheEntryData is null!! 'gson.fromJson(data.toString(), CacheEntryData.class)' invoke failed!!!!");
            LogHelper.e(TAG, "cacheEntryData is null!! 'data = " + StringUtils.toStr(data));
            callback.onError(0, "unknown error!!");
            return;
        }

        //Convert relative url to absolute
        List<String> rawUrlList = cacheEntryData.getHtmls();
        List<String> trackPreloadList = new ArrayList<>();
        for (String url : rawUrlList) {
            StringBuilder builder = new StringBuilder(url);
            // A path that does not start with http gets the base URL, minus its last character,
            // put in front. With a base ending in a slash and a path starting with one, this
            // leaves exactly one slash between them.
            if(!url.startsWith("http")) {
                String apiUrl = GlobalConfig.getBaseUrl();
                builder.insert(0, apiUrl.substring(0, apiUrl.length() - 1));
            }

            LogHelper.d(TAG, "modified html url=" + builder);

            trackPreloadList.add(builder.toString());
        }
        cacheEntryData.setHtmls(trackPreloadList);

        //Close the pre-load feature when it is not enabled
        if(cacheEntryData.getPreload() != 1) {
            closeIntercept();
            LogHelper.i(TAG, "the preload feature is cloesd.");
            callback.onSuccess(1, cacheEntryData);
            return;
        }

        // The interceptor returns true when the tracked url is contained in any preload page URL
        // or cached entry URL. Matching uses substring containment, not equality.
        RiverDataMonitor.getInstance().addTrackNetworkInterceptor(new TrackNetworkInterceptor() {
            @Override
            public boolean intercept(String url) {
                if(trackPreloadList != null) {
                    for (String s : trackPreloadList) {
                        if (s.contains(url)) {
                            return true;
                        }
                    }
                }

                if(cacheEntryData.getLists() != null) {
                    for (CacheEntry cacheEntry : cacheEntryData.getLists()) {
                        if(cacheEntry.getUrl().contains(url)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        });
        setHtmlList(trackPreloadList);

        // The data is saved before success is reported, so the caller only hears back once it is
        // cached.
        WebViewCacheManager.getInstance().save(context, cacheEntryData);
        callback.onSuccess(1, cacheEntryData);
    }
}
