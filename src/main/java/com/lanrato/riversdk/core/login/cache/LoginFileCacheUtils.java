/*
 * Persists one encrypted login cache file per user type in a cache directory. Saving adds the user
 * type and unique id into the login JSON, encrypts its text through CryptoUtils and writes it on a
 * background task. Loading reads, decrypts and rebuilds a LoginCache on the caller's thread,
 * returning null when the file is missing or empty or any step throws. Both delete methods also
 * run on the executor, so a load made right after one may still see the file.
 */
package com.lanrato.riversdk.core.login.cache;

import android.content.Context;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.FileUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.util.CryptoUtils;

import java.io.File;

import org.json.JSONObject;

@ApiMarker
public class LoginFileCacheUtils {

    public static final String TAG = "LoginFileCacheUtils";

    private static final String cacheDirName = "river_sdk";
    private static final String cacheFileName = "river_login_cache";

    /**
     * The path is the cache directory, a slash, then "river_login_cache_" plus the type's
     * toString(). For a type whose toString() is X, the file is ".../river_login_cache_X".
     * loginType must not be null.
     */
    private static String getCacheFile(Context context, UserType loginType) {
        File file = FileUtils.getCacheDir(context, cacheDirName);
        return file.getAbsolutePath() +"/"+ cacheFileName +"_"+ loginType.toString();
    }

    public static void saveLoginCache(final Context context, final LoginCache loginCache) {
        if (context == null || loginCache == null) {
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String encryptData = "";

                try {
                    // put() adds USER_TYPE and LOGIN_UNIQUEID to the LoginCache's own result
                    // object, so the in-memory cache carries them too. A null result throws here,
                    // is caught, and nothing is written.
                    JSONObject data = loginCache.getLoginResult();
                    data.put("USER_TYPE", loginCache.getLoginType().name());
                    data.put("LOGIN_UNIQUEID", loginCache.getLoginUniqueId());

                    LogHelper.i(TAG, "saveDataInFile loginType=" + loginCache.getLoginType());

                    String saveData = data.toString();
                    // 加密
                    encryptData = CryptoUtils.getInstance().encrypt(saveData);

                    LogHelper.i(TAG, "saveDataInFile encryptData=" + encryptData);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.e(TAG, "saveDataInFile error:" + e);
                }
                // A file is written only when encryption produced text. After any exception the
                // existing file is left unchanged.
                if (StringUtils.isNotEmpty(encryptData)) {
                    String filePath = getCacheFile(context, loginCache.getLoginType());
                    FileUtils.writeFile(filePath, encryptData);
                }
            }
        });
    }

    public static LoginCache loadLoginCache(Context context, UserType loginType) {

        String filePath = getCacheFile(context, loginType);
        File cacheFile = new File(filePath);
        if (!cacheFile.exists()) {
            return null;
        }
        String data = FileUtils.readFile(cacheFile);
        LogHelper.i(TAG, "getLoginCache data=" + data);
        // An empty file is treated like a missing one.
        if(StringUtils.isEmpty(data)) {
            return null;
        }
        String decryptData = "";
        try {
            // 解密
            decryptData = CryptoUtils.getInstance().decrypt(data);
            LogHelper.i(TAG, "getLoginCache decrypted, loginType=" + loginType);

            JSONObject json = new JSONObject(decryptData);
            // The type comes from the stored USER_TYPE rather than the requested type. A missing
            // or unknown name makes valueOf throw, and the load returns null.
            UserType cachedType = UserType.valueOf(json.optString("USER_TYPE"));
            String loginUniqueId = json.optString("LOGIN_UNIQUEID");
            // The whole decrypted JSON becomes the login result, including the two fields added
            // when saving.
            return new LoginCache.Builder().setLoginType(cachedType)
                    .setLoginUniqueId(loginUniqueId)
                    .setLoginResult(json)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "getLoginCache error:" + e);
            return null;
        }
    }

    public static void deleteCacheByType(final Context context, final UserType loginType) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LoginCache loginCache = loadLoginCache(context, loginType);
                LogHelper.i(TAG, "deleteCacheByLoginType cache exists = " + (loginCache != null));
                // Removes the file only when it loads and its stored type matches. A file that
                // cannot be decrypted or parsed stays in place, whereas deleteCache removes it
                // without reading it.
                if (loginCache != null && loginCache.getLoginType() != null && loginCache.getLoginType().equals(loginType)) {
                    String filePath = getCacheFile(context, loginType);
                    LogHelper.i(TAG, "deleteCacheByLoginType filePath = " + filePath);
                    FileUtils.deleteFile(filePath);
                }
            }
        });
    }

    public static void deleteCache(final Context context, final UserType loginType) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String filePath = getCacheFile(context, loginType);
                LogHelper.i(TAG, "deleteCache filePath = " + filePath);
                FileUtils.deleteFile(filePath);
            }
        });
    }

}
