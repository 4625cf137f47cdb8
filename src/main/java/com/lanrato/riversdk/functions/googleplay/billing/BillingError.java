/*
 * Pairs a Play Billing response code with a fixed English message. Outside this package,
 * fromResponseCode is the way to build one, because the constructor is package-private.
 */
package com.lanrato.riversdk.functions.googleplay.billing;

import com.android.billingclient.api.BillingClient;

/**
 * A Play Billing response code with its text.
 */
public class BillingError {

    private final int code;
    private final String message;

    BillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BillingError fromResponseCode(int responseCode) {
        // The message is derived from the code alone, so two errors with the same code carry the
        // same text.
        return new BillingError(responseCode, messageFor(responseCode));
    }

    public static String messageFor(int responseCode) {
        // Codes without a case, such as BillingResponseCode.ERROR or any unknown value, fall to
        // the default message "Error during purchase."
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "Service timeout.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Feature is not supported.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Service connection is disconnected.";
            // OK has a message too, so this class can also describe a successful response.
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User canceled.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service unavailable.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing unavailable.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Item unavailable.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Item is already owned.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Item is not owned.";
            default:
                return "Error during purchase.";
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The response code, as the result of a failed step.
     */
    public Object getResult() {
        // Returns the same value as getCode, boxed as an Integer.
        return code;
    }
}
