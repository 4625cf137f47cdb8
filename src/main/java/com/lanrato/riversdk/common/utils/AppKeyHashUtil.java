/*
 * Reads the app's signing certificates from the package manager and returns a key hash for each,
 * comma-separated. Any exception is logged and yields an empty string.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.lanrato.riversdk.common.log.LogHelper;

import java.security.MessageDigest;

/**
 * Key hash of the app's signing certificate: Base64 of its SHA-1 digest.
 */
public class AppKeyHashUtil {

    private static final String TAG = "AppKeyHashUtil";

    public static String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder builder = new StringBuilder();
            // No signatures at all gives an empty string, the same result as a failure.
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // A fresh digest for each signature, so each hash covers one certificate
                    // alone.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // The comma goes only between entries: two certificates give "a,b", and one
                    // gives "a".
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                }
            }
            return builder.toString();
        } catch (Exception e) {
            LogHelper.exception(TAG, e);
            return "";
        }
    }
}
