/*
 * Holds one process-wide switch that decides whether web requests are answered from the file
 * cache. init builds the flavour's interceptor by reflection, handing it this object as its
 * Callback, and then asks it for the static resource list. The interceptor turns the switch on
 * through onHtmlList and off through onInterceptClosed. While the switch is on, interceptRequest
 * passes urls to WebViewCacheManager, and a null result lets the web view load from the network.
 */
package com.lanrato.riversdk.core.webveiew.manager;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ReflectionUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.webveiew.model.CacheEntryData;

import java.util.List;

/**
 * Process-wide front of the web cache: installs the flavour's interceptor and answers the web
 * views' requests from the cache while interception is on.
 */
public class WebViewCacheInterceptorInst implements WebViewCacheInterceptor.Callback {

    public static final String TAG = "WebViewCacheInterceptorInst";

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    /**
     * Volatile because it is written from the interceptor's callbacks and read by
     * interceptRequest, which may run on other threads. It starts false, so nothing is served from
     * the cache before onHtmlList.
     */
    private volatile boolean intercept;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String flavor, Class<? extends WebViewCacheInterceptor> interceptorClass) {
        LogHelper.d(TAG, "init flavor = " + flavor + " interceptor = " + interceptorClass);
        // The interceptor class needs a constructor that takes exactly one
        // WebViewCacheInterceptor.Callback. This instance is passed to it, so the interceptor's
        // callbacks land in the methods below.
        WebViewCacheInterceptor interceptor = (WebViewCacheInterceptor) ReflectionUtils.newInstance(interceptorClass.getName(),
                new Class[]{WebViewCacheInterceptor.Callback.class}, new Object[]{this});
        if (interceptor == null) {
            LogHelper.e(TAG, "init cannot create " + interceptorClass);
            return;
        }
        // The application context is stored so the interceptor holds no reference to an Activity.
        interceptor.mContext = context.getApplicationContext();
        // This callback only logs; interception is switched on and off only through the Callback
        // methods, not through this result.
        interceptor.getStaticResourceList(new ResultCallback<CacheEntryData>() {
            @Override
            public void onSuccess(int code, CacheEntryData data) {
                LogHelper.i(TAG, "getStaticResourceList success preload = " + data.getPreload());
            }

            @Override
            public void onFailure(int code, String msg) {
                LogHelper.e(TAG, "getStaticResourceList failure code = " + code + " msg = " + msg);
            }

            @Override
            public void onError(int code, String msg) {
                LogHelper.e(TAG, "getStaticResourceList error code = " + code + " msg = " + msg);
            }
        });
    }

    @Override
    public void onHtmlList(List<String> htmls) {
        LogHelper.i(TAG, "intercept on, pages = " + htmls);
        intercept = true;
    }

    @Override
    public void onInterceptClosed() {
        LogHelper.i(TAG, "intercept off");
        intercept = false;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Only GET requests are looked up in the cache; a null request or any other method goes
        // straight to the network.
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    /**
     * Null (load from the network) unless interception is on and the url is cached.
     */
    public WebResourceResponse interceptRequest(String url) {
        if (!intercept || url == null) {
            return null;
        }
        return WebViewCacheManager.getInstance().getResponse(url);
    }
}
