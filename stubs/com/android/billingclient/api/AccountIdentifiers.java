// Stand-in for Google Play Billing Library 3.x: the obfuscated ids a purchase was made with.
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
