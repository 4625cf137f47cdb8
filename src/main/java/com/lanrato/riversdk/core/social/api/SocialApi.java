/*
 * share builds the text and an optional image stream, stores the callback in one static slot and
 * starts the target activity. onActivityResult, which the hosting activity must forward, takes the
 * callback out of that slot and calls onSuccess or onCancel. Because the slot is static, only one
 * share can wait for an answer at a time, across all instances.
 */
package com.lanrato.riversdk.core.social.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.social.callback.SocialCallback;
import com.lanrato.riversdk.core.social.model.ShareContent;

import java.io.File;

/**
 * Shares through the social app itself: the content is sent to the app with ACTION_SEND and the
 * app's answer comes back through onActivityResult (RESULT_OK = posted, its extras the result).
 */
public class SocialApi {

    public static final String TAG = "SocialApi";
    public static final int REQUEST_CODE_SHARE = 0x5348;
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    private static SocialCallback<Bundle> pending;

    private String appPackage;

    public SocialApi with(PlatformInfo.Platform platform) {
        // Only TWITTER maps to a package; any other platform gives null, and an intent with no
        // package can be answered by any app that handles ACTION_SEND.
        return with(platform == PlatformInfo.Platform.TWITTER ? TWITTER_PACKAGE : null);
    }

    public SocialApi with(String appPackage) {
        this.appPackage = appPackage;
        return this;
    }

    public void share(Activity activity, ShareContent content, SocialCallback<Bundle> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(appPackage);
        StringBuilder text = new StringBuilder();
        // Non-empty parts are joined with newlines in this order: title "A", no description and
        // link "L" give A, a newline, then L.
        for (String part : new String[]{content.title, content.description, content.link}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // imageUrl is read as a local file path; the image is attached only when it names an
        // existing regular file, otherwise the share is plain text.
        File image = content.imageUrl == null ? null : new File(content.imageUrl);
        if (image != null && image.isFile()) {
            intent.setType("image/*");
            // The file must lie under a path that the FileProvider with this authority exposes, or
            // getUriForFile throws IllegalArgumentException, which is not caught here.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", image));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // The callback is stored before starting so that the answer finds it; a second share
        // before that answer replaces the first callback, which then never hears back.
        pending = callback;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
        } catch (ActivityNotFoundException e) {
            pending = null;
            LogHelper.w(TAG, "share app missing: " + appPackage);
            callback.onError(-2, "app not installed: " + appPackage, null);
        }
    }

    /**
     * @return whether the result was the answer to a share
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        SocialCallback<Bundle> callback = pending;
        if (requestCode != REQUEST_CODE_SHARE || callback == null) {
            return false;
        }
        // Cleared before the callback runs, so a callback that starts a new share keeps its new
        // pending entry.
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
        } else {
            callback.onCancel();
        }
        return true;
    }

    public static void release() {
        pending = null;
    }
}
