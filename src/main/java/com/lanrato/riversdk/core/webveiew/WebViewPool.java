/*
 * Keeps prebuilt SDKWebView instances in one static deque so a page can take a WebView that
 * already exists instead of constructing one at that moment. Each view is built on a
 * MutableContextWrapper over the application context. acquire points that wrapper's base at the
 * caller's context, so one instance can be handed to different screens. precreateWebView tops the
 * pool up during main-thread idle time. acquire prefers a pooled view with a matching tag, then
 * the head of the deque, and creates a new one when the pool is empty.
 */
package com.lanrato.riversdk.core.webveiew;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;

public class WebViewPool<T extends SDKWebView> {

    public static final String TAG = "WebViewPool";

    /**
     * This limit is checked only by idle-time precreation; createPooled adds to the pool without
     * checking it.
     */
    private static final int MAX_POOL_SIZE = 2;

    /**
     * Static, so it is shared by every user of the singleton; ArrayDeque does no locking of its
     * own.
     */
    private static final Deque<SDKWebView> pool = new ArrayDeque<>();

    /**
     * setWebViewClass can change this. A subclass needs a public constructor taking
     * MutableContextWrapper, or createWebView falls back to a plain SDKWebView.
     */
    private Class<T> webViewClass = (Class<T>) SDKWebView.class;

    private WebViewPool() {
    }

    public void setWebViewClass(Class<T> webViewClass) {
        this.webViewClass = webViewClass;
    }

    public static WebViewPool getInstance() {
        return WebViewPool.SingletonHolder.INSTANCE;
    }

    @MainThread
    public void precreateWebView() {
        // queueIdle returns true, so the handler stays registered and runs at every idle of this
        // looper, adding one view per idle until the pool holds two.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (pool.size() < MAX_POOL_SIZE) {
                    LogHelper.i(TAG, "precreate webview when the main thread is idle.");
                    pool.offer(createWebView(webViewClass));
                }
                return true;
            }
        });
    }

    private T createWebView(Class<T> clazz) {
        LogHelper.i(TAG, "createWebView.");
        final MutableContextWrapper contextWrapper = new MutableContextWrapper(RiverSDKApplicationProxy.getContext());
        SDKWebView sdkWebView = null;
        // Subclasses are built by reflection with the same wrapper; any reflection failure is
        // printed and a plain SDKWebView is built instead.
        if (clazz == SDKWebView.class) {
            sdkWebView = new SDKWebView(contextWrapper);
        } else {
            try {
                Constructor<T> constructor = clazz.getConstructor(MutableContextWrapper.class);
                return constructor.newInstance(contextWrapper);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            sdkWebView = new SDKWebView(contextWrapper);
        }
        return (T) sdkWebView;
    }

    /**
     * Acquires a view based on the application context and puts that same instance at the tail of
     * the pool, so a later acquire with the same tag gets it back.
     */
    public SDKWebView createPooled(Context context, String tag) {
        final SDKWebView webView = acquire(context.getApplicationContext(), tag);
        pool.offer(webView);
        return webView;
    }

    public SDKWebView obtain(Context context) {
        return acquire(context, "");
    }

    /**
     * An empty pool creates a new view, tagged only when tag is non-empty. Otherwise a tag match
     * is removed from the pool, and if there is none the head is polled and retagged, even with
     * "". In all cases the wrapper's base becomes the caller's context.
     */
    public SDKWebView acquire(Context context, String tag) {
        if (null == pool || pool.isEmpty()) {
            final T webView = createWebView(webViewClass);
            if (!TextUtils.isEmpty(tag)) {
                webView.setTag(tag);
            }
            // The cast relies on the view's context being the MutableContextWrapper it was built
            // with in createWebView.
            final MutableContextWrapper contextWrapper = (MutableContextWrapper) webView.getContext();
            contextWrapper.setBaseContext(context);
            return webView;
        } else {
            SDKWebView webView = null;
            if (!TextUtils.isEmpty(tag)) {
                for (SDKWebView view : pool) {
                    if (tag.equals(view.getTag())) {
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is not used again after the change.
                        pool.remove(view);
                        webView = view;
                        break;
                    }
                }
            }
            if (null == webView) {
                webView = pool.poll();
                webView.setTag(tag);
            }
            LogHelper.i(TAG, "get webview from memory.");
            final MutableContextWrapper contextWrapper = (MutableContextWrapper) webView.getContext();
            contextWrapper.setBaseContext(context);
            return webView;
        }
    }

    /**
     * The holder class creates the instance on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final WebViewPool INSTANCE = new WebViewPool();
    }

}
