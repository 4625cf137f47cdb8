// Stand-in for Firebase Analytics (a Google service, not served): the members the SDK calls. Each
// event and user id is written to the log under the tag "FirebaseAnalytics" instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.toString());
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    /** The app instance id: made once per install and kept. */
    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences("firebase-analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
