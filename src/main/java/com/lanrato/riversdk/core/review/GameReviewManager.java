/*
 * Runs a review prompt shown at most once per user. getSDKReviewConfig posts the game, user,
 * server and role ids and keeps the data object of a successful reply as config. Until that
 * arrives, or after a reply whose result is not 1, config is null and checkShowReviewDialog does
 * nothing. The prompt appears only when the activity is alive, the event key and value match an
 * entry in config.events, and the per-user preference flag is still unset. The confirm button
 * hands config.url to the registered ReviewDialogListener, which does the opening.
 */
package com.lanrato.riversdk.core.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.net.NetManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store review prompt: its config (the game events that trigger it, texts and the review
 * url) is fetched when a role enters a server; the prompt shows once per account, at the first
 * tracked event that matches a trigger.
 */
public class GameReviewManager {

    public static final String TAG = "GameReviewManager";
    public static final String SP_NAME = "RIVERSDK_REVIEW_SP_STORAGE";

    /**
     * Created eagerly; config and listener are shared by every caller of getInstance.
     */
    private static final GameReviewManager instance = new GameReviewManager();

    public interface ReviewDialogListener {
        void openBrowserWithSession(Activity activity, String url);
    }

    private JSONObject config;
    private ReviewDialogListener listener;

    public static GameReviewManager getInstance() {
        return instance;
    }

    public void setReviewDialogListener(ReviewDialogListener listener) {
        this.listener = listener;
    }

    public void getSDKReviewConfig(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("gameId", GameConfigManager.getInstance().getConfigData().getStringData("PRODUCTID"));
        bundle.putString("uid", UserSession.getInstance().getUserId());
        bundle.putString("serverId", UserSession.getInstance().getServerId());
        bundle.putString("roleId", UserSession.getInstance().getRoleId());
        NetManager.getInstance().doPost(activity.getApplicationContext(), ApiConstants.SDK_BASE_URL + "sdkReview/getConfig",
                RequestEntity.obtain(bundle), new JsonCallback<JSONObject>() {
                    @Override
                    public void callbackSuccess(JSONObject result) {
                        LogHelper.d(TAG, "getSDKReviewConfig result=" + result);
                        // A reply whose result is not 1 sets config to null, so a later bad fetch
                        // turns the prompt off rather than keeping an older config. A network
                        // error leaves config as it was.
                        config = result != null && result.optInt("result") == 1 ? result.optJSONObject("data") : null;
                    }

                    @Override
                    public void callbackError(String errorMsg) {
                        LogHelper.e(TAG, "getSDKReviewConfig error " + errorMsg);
                    }
                });
    }

    public void checkShowReviewDialog(final Activity activity, String eventKey, String eventValue) {
        if (config == null || !ActivityUtils.isActivityAlive(activity) || !matches(eventKey, eventValue)) {
            return;
        }
        // The flag is keyed by user id in preferences, so each account on the device gets the
        // prompt once.
        final String shownKey = "PREF_REVIEW_SHOWN_" + UserSession.getInstance().getUserId();
        if (SharedPrefUtils.get(activity, SP_NAME, shownKey, false)) {
            return;
        }
        // The flag is set before the dialog shows, so the prompt counts as shown even if the user
        // cancels or it is interrupted, and it is never offered again to that user.
        SharedPrefUtils.put(activity, SP_NAME, shownKey, true);
        new AlertDialog.Builder(activity)
                .setTitle(config.optString("title"))
                .setMessage(config.optString("content"))
                .setPositiveButton(config.optString("confirm_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener registered, confirm only closes the dialog.
                        if (listener != null) {
                            listener.openBrowserWithSession(activity, config.optString("url"));
                        }
                    }
                })
                .setNegativeButton(config.optString("cancel_text"), null)
                .show();
    }

    private boolean matches(String eventKey, String eventValue) {
        JSONArray events = config.optJSONArray("events");
        // A missing events array stops the loop at once, so the result is false.
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // optString returns "" for a missing field, so an entry without a key matches only an
            // empty eventKey. For example, [{"key":"level","value":"10"}] matches ("level","10")
            // but not ("level","11").
            if (event != null && event.optString("key").equals(eventKey) && event.optString("value").equals(eventValue)) {
                return true;
            }
        }
        return false;
    }
}
