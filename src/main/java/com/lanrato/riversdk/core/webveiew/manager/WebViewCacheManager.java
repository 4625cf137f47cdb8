/*
 * Mirrors the pages and resources of a CacheEntryData into files under the app cache directory and
 * hands them back as WebResourceResponse objects. save sets the directory and downloads on
 * TaskExecutor. cache writes each body and only then records its MIME type in types, and
 * getResponse serves a url only when types has its key. Because types lives in memory, files from
 * an earlier process are not served until they are downloaded again in this one.
 */
package com.lanrato.riversdk.core.webveiew.manager;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.webveiew.model.CacheEntry;
import com.lanrato.riversdk.core.webveiew.model.CacheEntryData;
import com.lanrato.riversdk.core.webveiew.utils.HttpRequestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the pages and resources of the cache list in files, keyed by url without query and
 * fragment, and serves them to the web views.
 */
public class WebViewCacheManager {

    public static final String TAG = "WebViewCacheManager";

    private static final WebViewCacheManager INSTANCE = new WebViewCacheManager();

    /** cached key -> MIME type, filled as each download completes */
    private final Map<String, String> types = new ConcurrentHashMap<>();

    private File cacheDir;

    private WebViewCacheManager() {
    }

    public static WebViewCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads every listed page and resource again on a worker thread, so the cache follows
     * the server from one start to the next.
     */
    public void save(Context context, final CacheEntryData data) {
        // Set on every save. A getResponse call before any save finds types empty and returns
        // before it touches this null field.
        cacheDir = new File(context.getCacheDir(), "webview_cache");
        cacheDir.mkdirs();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (data.getHtmls() != null) {
                    for (String html : data.getHtmls()) {
                        // Pages carry no type in the list, so they are always stored as text/html.
                        cache(html, "text/html");
                    }
                }
                if (data.getLists() != null) {
                    for (CacheEntry entry : data.getLists()) {
                        cache(entry.getUrl(), entry.getType());
                    }
                }
            }
        });
    }

    private void cache(String url, String type) {
        String key = keyOf(url);
        try {
            FileOutputStream out = new FileOutputStream(fileOf(key));
            out.write(HttpRequestUtils.get(url));
            out.close();
            // The type is recorded only after the file is written, so a failed download leaves the
            // key unserved. A null type falls back to application/octet-stream.
            types.put(key, type != null ? type : "application/octet-stream");
            LogHelper.d(TAG, "cached " + url);
        } catch (Exception e) {
            LogHelper.e(TAG, "cache " + url + " failed: " + e);
        }
    }

    public WebResourceResponse getResponse(String url) {
        String key = keyOf(url);
        String type = types.get(key);
        if (type == null) {
            return null;
        }
        try {
            return new WebResourceResponse(type, "UTF-8", new FileInputStream(fileOf(key)));
        } catch (FileNotFoundException e) {
            // The file is gone, so the key is dropped and later lookups no longer try to open it.
            types.remove(key);
            return null;
        }
    }

    private static String keyOf(String url) {
        return url.split("[?#]", 2)[0];
    }

    private File fileOf(String key) {
        // The file name is the key's hashCode in hex; a hash of 255, for example, gives the name
        // ff.
        return new File(cacheDir, Integer.toHexString(key.hashCode()));
    }
}
