package com.lanrato.riversdk.core.webveiew.manager;

import android.content.Context;

import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.webveiew.model.CacheEntryData;

import java.util.List;

/**
 * Fetches the list of web pages and resources to cache. A flavour subclass is built by
 * WebViewCacheInterceptorInst, which gets the Context and receives the interception state through
 * the Callback.
 */
public abstract class WebViewCacheInterceptor {

    protected static final String TAG = "WebViewCacheInterceptor";

    protected Context mContext;

    private final Callback callback;

    public interface Callback {
        /** Preload is on: cached pages and resources are served from now on. */
        void onHtmlList(List<String> htmls);

        /** Preload is off: every request goes to the network. */
        void onInterceptClosed();
    }

    public WebViewCacheInterceptor(Callback callback) {
        this.callback = callback;
    }

    public abstract void getStaticResourceList(ResultCallback<CacheEntryData> callback);

    protected void closeIntercept() {
        callback.onInterceptClosed();
    }

    protected void setHtmlList(List<String> htmls) {
        callback.onHtmlList(htmls);
    }
}
