package com.lanrato.riversdk.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signatures: MD5 of the UTF-8 bytes as 32 lowercase hex characters. The server computes
 * the same over the same concatenation.
 */
public class SignUtils {

    public static String sign(String raw) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateSign(String raw) {
        return sign(raw);
    }

    public static String hash(String s) {
        return sign(s);
    }
}
