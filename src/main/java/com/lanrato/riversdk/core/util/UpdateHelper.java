/*
 * checkUpdate sends a signed GET with the game ids and the installed version code. When the answer
 * says an update is needed, showUpdateDialog puts a one-button prompt on whichever activity is
 * current at that moment, and the button opens the download address. Errors and negative answers
 * are only logged or ignored, and the caller is told nothing.
 */
package com.lanrato.riversdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.SdkKeys;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.view.AlertDialogBuilder;

import org.json.JSONObject;

/**
 * Asks the passport server whether this build of the game must be updated and, if so, shows the
 * player where to get the new one.
 */
public class UpdateHelper {
    private static final String TAG = "UpdateHelper";

    public static void checkUpdate(Context context, String url, final String dialogText, final String message,
                                   final String buttonText) {
        // Only the application context is kept for the request and its callback, so the caller's
        // Context is not held while the request runs.
        final Context appContext = context.getApplicationContext();
        DataMap config = GameConfigManager.getInstance().getConfig();
        String gameId = config.getStringData("PRODUCTID");
        String gameCode = config.getStringData("GAMECODE");
        String timeStamp = ActivityUtils.getTimeStamp();
        Bundle params = new Bundle();
        params.putString("gameId", gameId);
        params.putString("gameCode", gameCode);
        params.putString("version", String.valueOf(getVersionCode(appContext)));
        params.putString("timeStamp", timeStamp);
        // The signature covers game id, game code, timestamp and secret key, joined in this order
        // with no separator; reordering them changes the signed text.
        params.putString("sign", SignUtils.sign(gameId + gameCode + timeStamp + config.getStringData("SECRETKEY")));
        NetManager.getInstance().doGet(appContext, url, RequestEntity.obtain(params), new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                JSONObject data = result == null ? null : result.optJSONObject(SdkKeys.DATA_KEY);
                LogHelper.d(TAG, "checkUpdate result=" + result);
                // All four conditions must hold: a reply with result 1 and an update value of "0",
                // or one without the data object, shows nothing. optInt and optString give 0 and
                // "" for absent keys, so missing fields count as no update.
                if (result == null || result.optInt(SdkKeys.RESULT_KEY) != 1 || data == null
                        || !"1".equals(data.optString(SdkKeys.UPDATE_KEY))) {
                    return;
                }
                String downloadUrl = data.optString(SdkKeys.DOWNLOAD_URL_KEY);
                if (TextUtils.isEmpty(downloadUrl)) {
                    // Without a download address, the player is sent to the store page for this
                    // app's package name.
                    downloadUrl = "https://play.google.com/store/apps/details?id=" + appContext.getPackageName();
                }
                showUpdateDialog(dialogText, message, buttonText, downloadUrl);
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.w(TAG, "checkUpdate error: " + errorMsg);
            }
        });
    }

    private static void showUpdateDialog(String title, String message, String buttonText, final String downloadUrl) {
        // The activity is looked up when the answer arrives rather than taken from checkUpdate's
        // caller; when none is available, the prompt is silently dropped.
        final Activity activity = RiverSDKApplicationProxy.getCurrentActivity();
        if (!ActivityUtils.isActivityAvailable(activity)) {
            return;
        }
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must dismiss the dialog itself, because AlertDialogBuilder buttons
                // do not close it on their own.
                builder.dismiss();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
            }
        });
        builder.show();
    }

    private static long getVersionCode(Context context) {
        try {
            // versionCode is the legacy int code; a missing package gives 0, which is still sent
            // as the version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
