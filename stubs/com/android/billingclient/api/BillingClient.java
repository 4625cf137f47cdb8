// Stand-in for Google Play Billing Library 3.x: BillingClient with the members the SDK calls.
// Plain stand-in of the billing service: every product id exists (price computed from the id),
// a purchase flow answers "user cancelled" unless test code calls setPaidForTests with a key, and
// bought items, signed with that key as Play signs with the app's key, stay owned (process-wide,
// like the Play service) until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** Owned purchases by token, kept until consumed. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static PrivateKey signingKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Only tests call this: with a key the purchase flow pays and signs the purchase with it; null
     * makes it answer "user cancelled" again.
     */
    public static void setPaidForTests(PrivateKey key) {
        signingKey = key;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports ready and OK at once, before the callback even runs; the library becomes ready only
     * once the Play service connects, and setup can fail there.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Only subscriptions counts as supported here; the library asks the Play service.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /**
     * Answers OK even when not connected, where the library answers SERVICE_DISCONNECTED; the same
     * holds for the async calls below.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (OWNED) {
            for (Purchase p : OWNED.values()) {
                if (skuType.equals(typeOf(p))) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                if (sku == null || sku.isEmpty()) {
                    continue;
                }
                // Prices run from 100000 to 10000000 micros, that is $0.10 to $10.00: a hash
                // remainder of 41 gives 4200000 micros, shown as $4.20.
                long micros = (Math.abs(sku.hashCode()) % 100 + 1) * 100000L;
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1e6))
                        .put("price_amount_micros", micros).put("price_currency_code", "USD")
                        .put("title", sku).put("description", sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
            }
        });
    }

    /**
     * Returns the final outcome at once; the library returns only whether the flow launched, and
     * the user's choice arrives later through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult answer;
        List<Purchase> bought = null;
        SkuDetails sku = params.getSkuDetails();
        if (sku == null) {
            answer = result(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing");
        } else if (isOwned(sku.getSku())) {
            answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else if (signingKey == null) {
            answer = result(BillingResponseCode.USER_CANCELED, "User canceled");
        } else {
            try {
                String token = UUID.randomUUID().toString();
                String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 18).toUpperCase())
                        .put("packageName", activity.getPackageName()).put("productId", sku.getSku())
                        .put("type", sku.getType()).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 1).put("purchaseToken", token)
                        .put("obfuscatedAccountId", params.getAccountId())
                        .put("obfuscatedProfileId", params.getProfileId()).toString();
                // Play purchase signatures are checked with SHA1withRSA, so an app check holding
                // the matching public key accepts these.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(json.getBytes("UTF-8"));
                Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
                synchronized (OWNED) {
                    OWNED.put(token, purchase);
                }
                bought = new ArrayList<>();
                bought.add(purchase);
            } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            answer = result(BillingResponseCode.OK, "");
        }
        final List<Purchase> purchases = bought;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answer, purchases);
            }
        });
        return answer;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase removed;
        synchronized (OWNED) {
            removed = OWNED.remove(params.getPurchaseToken());
        }
        final BillingResult answer = removed != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(answer, params.getPurchaseToken());
            }
        });
    }

    private static boolean isOwned(String sku) {
        synchronized (OWNED) {
            for (Purchase p : OWNED.values()) {
                if (p.getSku().equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String typeOf(Purchase p) {
        try {
            return new JSONObject(p.getOriginalJson()).optString("type", SkuType.INAPP);
        } catch (JSONException e) {
            return SkuType.INAPP;
        }
    }

    private static BillingResult result(int code, String msg) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks nothing; the library's build throws without a listener or without
         * enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
