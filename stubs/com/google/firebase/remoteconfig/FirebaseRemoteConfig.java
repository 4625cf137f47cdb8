// Stand-in for Firebase Remote Config (a Google service, not served). The console's published
// values are held in this process: publish() stands for the console, fetchAndActivate() makes the
// published values the active ones, getString() reads an active value ("" when absent, as Firebase).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> PUBLISHED = new HashMap<>();

    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** What the Firebase console would publish. */
    public static synchronized void publish(String key, String value) {
        PUBLISHED.put(key, value);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !active.equals(PUBLISHED);
            active.clear();
            active.putAll(PUBLISHED);
            return Tasks.forResult(changed);
        }
    }

    public String getString(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            String value = active.get(key);
            return value == null ? "" : value;
        }
    }
}
