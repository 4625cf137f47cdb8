// Stand-in for Google Play Billing Library 3.x: purchase flow parameters.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String accountId;
    private String profileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getAccountId() {
        return accountId;
    }

    String getProfileId() {
        return profileId;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            params.accountId = id;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            params.profileId = id;
            return this;
        }

        /**
         * Accepts missing SKU details; the library's build throws, while here launchBillingFlow
         * answers DEVELOPER_ERROR instead.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
