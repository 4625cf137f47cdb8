/*
 * Static entry points over the login cache file. getValidCache loads the stored cache for a user
 * type on a background task, waits at most 3 seconds, and returns it only when it is not expired
 * and, if a current unique id is given, belongs to that id. Expired caches are also deleted there.
 * saveCache and clearCache hand the application context to LoginFileCacheUtils, and trackCacheUse
 * reports a cache use to RiverDataMonitor.
 */
package com.lanrato.riversdk.core.login.cache;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.constants.CallLoginType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LoginCacheManager {

    private final static String TAG = "LoginCacheManager";

    public static LoginCache getValidCache(final Context context, final UserType type, String currUniqueId) {
        if (type == null || context == null) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        // The file is read and decrypted on the executor, while this caller blocks on the Future
        // below.
        Future<LoginCache> future = TaskExecutor.getInstance().submit(new Callable<LoginCache>() {
            @Override
            public LoginCache call() throws Exception {
                return LoginFileCacheUtils.loadLoginCache(appContext, type);
            }
        }, null);

        LoginCache cache = null;
        try {
            // Waits at most 3000 ms. A timeout, a cancellation or any failure inside the load
            // leaves cache null, so the caller sees the same result as when no cache exists.
            cache = future.get(3000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException tex) {
            LogHelper.exception(TAG, tex);
        } catch (CancellationException cex) {
            LogHelper.exception(TAG, cex);
        } catch (Exception exc) {
            LogHelper.exception(TAG, exc);
        }
        if (cache == null) {
            return null;
        }
        // 缓存是否过期
        boolean isExpired = cache.isExpired();
        if (isExpired) {
            LogHelper.d(TAG, "the cache is expire!!timestamp=" + cache.getTimestamp());
            LogHelper.d(TAG, "curr timestamp=" + System.currentTimeMillis()/1000);
            // 删除缓存
            LoginFileCacheUtils.deleteCache(context.getApplicationContext(), type);
            return null;
        }
        // 匹配登录的渠道ID是否一致
        boolean uniqueIdMatch = true;
        // An empty current id skips the check and any cached id is accepted. With "abc" against a
        // cached "abd", null is returned but the file is kept, unlike the expired case.
        if (StringUtils.isNotEmpty(currUniqueId)) {
            String cacheLoginId = cache.getLoginUniqueId();
            if (!currUniqueId.equals(cacheLoginId)) {
                uniqueIdMatch = false;
            }
        }
        if (!uniqueIdMatch) {
            LogHelper.d(TAG, "the cache login id not match!!uniqueId=" + cache.getLoginUniqueId());
            LogHelper.d(TAG, "curr uniqueId=" + currUniqueId);
            return null;
        }
        return cache;
    }

    public static void saveCache(final Context context, final LoginCache loginCache) {
        if (loginCache == null || context == null) {
            return;
        }
        LoginFileCacheUtils.saveLoginCache(context.getApplicationContext(), loginCache);
    }

    public static void clearCache(Context context, UserType type) {
        if (context == null) {
            return;
        }
        // Deletes only when the stored cache's type equals the requested type.
        LoginFileCacheUtils.deleteCacheByType(context.getApplicationContext(), type);
    }

    public static void trackCacheUse(UserType type, String reason, LoginCache cache) {
        if (type == null || cache == null) {
            return;
        }
        Map<String, Object> customData = new HashMap<String, Object>();
        // The timestamp is an empty string when the result has none.
        customData.put("cacheTime", cache.getTimestamp() + "");
        customData.put("reason", reason);
        RiverDataMonitor.getInstance().trackUseLoginCache(CallLoginType.get(type), customData);
    }

}
