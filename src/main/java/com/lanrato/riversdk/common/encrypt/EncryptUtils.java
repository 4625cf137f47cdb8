package com.lanrato.riversdk.common.encrypt;

import android.util.Base64;

public class EncryptUtils {

    /**
     * Base64 without line breaks, so the same bytes always give the same text.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
