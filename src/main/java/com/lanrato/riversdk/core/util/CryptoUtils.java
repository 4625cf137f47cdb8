/*
 * Singleton that derives one AES key at class load and uses it for every call. encrypt puts a
 * fresh random IV in front of the ciphertext and Base64-encodes both; decrypt splits the first 16
 * decoded bytes off as the IV. Both return an empty string on any exception instead of throwing.
 */
package com.lanrato.riversdk.core.util;

import android.util.Base64;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.global.config.GlobalConstants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the SDK stores on the device (passwords, the login cache): AES-CBC under a key
 * derived from GlobalConstants.ENC_KEY, a random IV in front, Base64 without line breaks.
 */
public class CryptoUtils {
    private static final String TAG = "CryptoUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final CryptoUtils INSTANCE = new CryptoUtils();

    private final SecretKeySpec key;

    private CryptoUtils() {
        byte[] digest;
        try {
            // If SHA-256 is unavailable, this throws while INSTANCE is being initialised, so the
            // class cannot load.
            digest = MessageDigest.getInstance("SHA-256").digest(GlobalConstants.ENC_KEY.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key.
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static CryptoUtils getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call makes equal inputs encrypt differently, so ciphertexts cannot be
            // compared to test whether plaintexts are equal.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the ciphertext: 5 plaintext bytes pad to 16, so out is 32
            // bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogHelper.e(TAG, "encrypt failed: " + e);
            return "";
        }
    }

    /**
     * Returns "" when the text is not something encrypt() produced.
     */
    public String decrypt(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            // Bad Base64, input shorter than 16 bytes and padding errors all end in the catch;
            // since encrypting "" decrypts back to "", an empty result alone does not mean
            // failure.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogHelper.e(TAG, "decrypt failed: " + e);
            return "";
        }
    }
}
