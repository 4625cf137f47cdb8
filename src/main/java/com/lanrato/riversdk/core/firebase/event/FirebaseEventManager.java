/*
 * Sets the user id Firebase Analytics attaches to later events. It goes through a single eagerly
 * created instance.
 */
package com.lanrato.riversdk.core.firebase.event;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The user id Firebase Analytics attaches to events; "" clears it.
 */
public class FirebaseEventManager {

    private static final FirebaseEventManager instance = new FirebaseEventManager();

    public static FirebaseEventManager getInstance() {
        return instance;
    }

    public void setUserId(Context context, String userId) {
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }
}
