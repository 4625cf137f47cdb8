// Stand-in for Google Play Billing Library 3.x: consume parameters.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            params.purchaseToken = token;
            return this;
        }

        /**
         * Accepts a missing token; the library's build rejects it.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
