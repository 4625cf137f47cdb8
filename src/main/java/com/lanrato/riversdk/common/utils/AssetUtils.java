/*
 * Checks whether an asset exists by trying to open it; the stream is closed at once, and any
 * IOException means missing.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    /**
     * assetPath is relative to assets/, e.g. "faq/game/en/index.html".
     */
    public static boolean isAssetExists(Context context, String assetPath) {
        try (InputStream ignored = context.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
