// Stand-in for Google Play Billing Library 3.x: BillingResult (response code and debug message).
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int code) {
            result.responseCode = code;
            return this;
        }

        public Builder setDebugMessage(String msg) {
            result.debugMessage = msg;
            return this;
        }

        /**
         * Gives the same instance on each call; the library builds a new one.
         */
        public BillingResult build() {
            return result;
        }
    }
}
