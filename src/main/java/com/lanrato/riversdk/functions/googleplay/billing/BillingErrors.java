package com.lanrato.riversdk.functions.googleplay.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Billing errors the manager reports itself.
 */
public class BillingErrors {

    public static final BillingError GENERIC_ERROR = BillingError.fromResponseCode(BillingClient.BillingResponseCode.ERROR);
}
