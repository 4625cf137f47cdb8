package com.lanrato.riversdk.functions.googleplay.billing;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's Play licence key (RSA, SHA1withRSA).
 */
public class PurchaseVerifier {

    /**
     * @return false when the signature does not match the signed data
     * @throws IOException when the key or the signature cannot be read
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IOException("Invalid key or signature: " + e, e);
        }
    }
}
