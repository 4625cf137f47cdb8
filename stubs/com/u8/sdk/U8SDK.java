// Stand-in for the U8 framework (com.u8.sdk, not served anywhere), a small working replacement: it keeps the
// game activity, builds the plugins that the asset u8_plugins.properties names, turns the channel's results
// into U8InitListener calls (posted to the main thread) and fans the activity's lifecycle out to the callbacks.
// Plugin config lines are "<type>=<class name>" for the types "user", "pay" and "special"; each plugin is built
// with the game Activity in init and supports a U8 call by having a public method of that name (see U8Plugin).
// Other lines are ignored. Without the asset the framework runs with no plugins.
package com.u8.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.verify.UToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class U8SDK {
    private static final String TAG = "U8SDK";
    private static final String PLUGIN_CONFIG = "u8_plugins.properties";
    private static U8SDK instance;

    private final Map<String, Object> plugins = new HashMap<String, Object>();
    private final List<ActivityCallbackAdapter> activityCallbacks = new ArrayList<ActivityCallbackAdapter>();
    // results reach the listener on the main thread, after the call that reported them has returned
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity context;
    private U8InitListener listener;

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * The listener is set before the plugins are built, since a plugin may report its init result at once.
     */
    public void init(Activity activity, U8InitListener listener) {
        this.context = activity;
        this.listener = listener;
        activityCallbacks.clear();
        Properties config = loadConfig(activity);
        for (String type : new String[]{"user", "pay", "special"}) {
            createPlugin(activity, type, config.getProperty(type));
        }
    }

    public Object getPlugin(String type) {
        return plugins.get(type);
    }

    private void createPlugin(Activity activity, String type, String className) {
        if (className == null) {
            Log.d(TAG, "no " + type + " plugin");
            return;
        }
        try {
            plugins.put(type, Class.forName(className.trim()).getConstructor(Activity.class).newInstance(activity));
            Log.d(TAG, type + " plugin: " + className);
        } catch (Exception e) {
            Log.e(TAG, "cannot build the " + type + " plugin " + className, e);
        }
    }

    private static Properties loadConfig(Context ctx) {
        Properties config = new Properties();
        try (InputStream in = ctx.getAssets().open(PLUGIN_CONFIG)) {
            config.load(in);
        } catch (IOException e) {
            Log.d(TAG, "no " + PLUGIN_CONFIG + ", running without plugins");
        }
        return config;
    }

    /**
     * Codes: 1 init success, 5 login failed, 10/11/33/34 pay success/failed/cancelled/unknown; any other code
     * goes to onResult.
     */
    public void onResult(final int code, final String msg) {
        Log.d(TAG, "onResult code:" + code + " msg:" + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case 1:
                        listener.onInitResult(code, msg);
                        break;
                    case 5:
                        listener.onLoginResult(code, null);
                        break;
                    case 10:
                    case 11:
                    case 33:
                    case 34:
                        listener.onPayResult(code, msg);
                        break;
                    default:
                        listener.onResult(code, msg);
                }
            }
        });
    }

    /**
     * Stand-in for the U8 login server's check: login data with a "uid" gives code 4 with a token made from
     * the login data (its Base64); anything else gives code 5.
     */
    public void onLoginResult(String loginJson) {
        UToken token = null;
        try {
            String uid = new JSONObject(loginJson).optString("uid");
            if (uid.length() > 0) {
                String tokenStr = Base64.encodeToString(loginJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                token = new UToken(uid, tokenStr, uid, uid);
            }
        } catch (JSONException e) {
            Log.e(TAG, "login data is not JSON: " + loginJson, e);
        }
        final UToken result = token;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginResult(result != null ? 4 : 5, result);
            }
        });
    }

    public void onLogout() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        if (!activityCallbacks.contains(callback)) {
            activityCallbacks.add(callback);
        }
    }

    public void onResume() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onResume();
        }
    }

    public void onPause() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onPause();
        }
    }

    public void onStop() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onStop();
        }
    }

    public void onDestroy() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onDestroy();
        }
    }

    public void onRestart() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onRestart();
        }
    }

    public void onStart() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onStart();
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
