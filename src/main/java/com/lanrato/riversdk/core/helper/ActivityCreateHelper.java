package com.lanrato.riversdk.core.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks at how the game was launched: a launch through a link is reported with that link.
 */
public class ActivityCreateHelper {

    public static void handleCreate(Context appContext, Intent launchIntent) {
        Uri data = launchIntent == null ? null : launchIntent.getData();
        if (data == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("url", data.toString());
            json.put("action", launchIntent.getAction());
        } catch (JSONException e) {
            return;
        }
        RiverDataMonitor.getInstance().trackEvent("app_open_link", "deeplink", json.toString());
    }
}
