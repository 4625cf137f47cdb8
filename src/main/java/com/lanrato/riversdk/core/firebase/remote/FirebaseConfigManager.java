/*
 * Configures the shared FirebaseRemoteConfig, starts fetchAndActivate, and hands the same instance
 * to the listener when the task completes. The listener reads its values from there.
 */
package com.lanrato.riversdk.core.firebase.remote;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.helper.DeveloperModeConfig;

/**
 * Fetches and activates the remote config, then hands it to the listener (also after a failed
 * fetch, with the values last activated).
 */
public class FirebaseConfigManager {

    public static final String TAG = "FirebaseConfigManager";

    private static final FirebaseConfigManager instance = new FirebaseConfigManager();

    public interface FirebaseConfigListener {
        void onComplete(FirebaseRemoteConfig params);
    }

    public static FirebaseConfigManager getInstance() {
        return instance;
    }

    /**
     * listener may be null, in which case the fetch still runs and its result is only logged.
     */
    public void fetchConfig(Activity activity, final FirebaseConfigListener listener) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode follows the debug setting. The one-hour minimum interval means repeated
        // calls within an hour are answered from the cache rather than the server.
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(DeveloperModeConfig.isDeveloperMode())
                .setMinimumFetchIntervalInSeconds(3600L)
                .build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                LogHelper.d(TAG, "fetchConfig success=" + task.isSuccessful());
                if (listener != null) {
                    // Called whether or not the task succeeded, so callers always continue.
                    listener.onComplete(remoteConfig);
                }
            }
        });
    }
}
