package com.lanrato.riversdk.core.firebase.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.firebase.remoteconfig.RemoteConfigHelper;
import com.lanrato.riversdk.core.model.UserSession;

/**
 * Push notifications and the Firebase reports made when a role enters a server.
 */
public abstract class BaseFirebaseManager {

    public static final String TAG = "BaseFirebaseManager";
    public static final String SP_NAME = "RIVERSDK_FIREBASE_SP_STORAGE";

    /**
     * The token last accepted by the server, in the encoded form it was sent.
     */
    public static class TokenStorage {
        public String getToken(Context context) {
            return SharedPrefUtils.get(context, SP_NAME, "PREF_FIREBASE_TOKEN", "");
        }

        public void saveToken(Context context, String token) {
            SharedPrefUtils.put(context, SP_NAME, "PREF_FIREBASE_TOKEN", token);
        }
    }

    protected TokenStorage tokenStorage = new TokenStorage();

    protected abstract void handleNotificationData(Activity activity, Bundle data);

    protected abstract void onNotificationClicked(Context context, String message);

    public abstract void showNoticePermissionDialog(Activity activity);

    public abstract void checkFirebaseToken(Activity activity);

    /**
     * A tapped notification starts the game with its data in the intent extras, SEND_ID among
     * them; any other intent is left alone.
     */
    public void handleIntent(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.getString("SEND_ID") == null) {
            return;
        }
        LogHelper.d(TAG, "handleIntent push " + extras.getString("SEND_ID"));
        onNotificationClicked(context.getApplicationContext(), extras.getString("SEND_ID"));
        Activity activity = context instanceof Activity ? (Activity) context : RiverSDKApplicationProxy.getCurrentActivity();
        if (activity != null) {
            handleNotificationData(activity, extras);
        }
    }

    /**
     * The remote-config values saved at start, logged with the role so purchases can be predicted.
     */
    public void reportPurchaseRecords(Activity activity) {
        Bundle params = roleParams();
        params.putString("multiple", SharedPrefUtils.get(activity, RemoteConfigHelper.SP_NAME, RemoteConfigHelper.PREF_MULTIPLE, ""));
        params.putString("prediction_events", SharedPrefUtils.get(activity, RemoteConfigHelper.SP_NAME, RemoteConfigHelper.PREF_PREDICTION_EVENTS, ""));
        FirebaseAnalytics.getInstance(activity).logEvent("purchase_records", params);
    }

    /**
     * The push token is uploaded when it changed, and the player is asked to allow notifications
     * when they are off.
     */
    public void reportGameKeyEvents(Activity activity) {
        checkFirebaseToken(activity);
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            showNoticePermissionDialog(activity);
        }
    }

    /**
     * The analytics user becomes the logged-in user and the role's entry is logged.
     */
    public void reportRoleKeyEvents(Activity activity) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        analytics.setUserId(UserSession.getInstance().getUserId());
        analytics.logEvent("enter_server", roleParams());
    }

    private Bundle roleParams() {
        Bundle params = new Bundle();
        params.putString("server_id", UserSession.getInstance().getServerId());
        params.putString("role_id", UserSession.getInstance().getRoleId());
        params.putString("role_level", UserSession.getInstance().getRoleLevel());
        return params;
    }
}
