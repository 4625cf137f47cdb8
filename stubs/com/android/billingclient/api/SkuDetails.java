// Stand-in for Google Play Billing Library 3.x: product details read from their JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Without equals, two details with the same JSON are unequal; the library compares their JSON.
 */
public class SkuDetails {
    private final String json;
    private final JSONObject obj;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        this.obj = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return obj.optString("productId");
    }

    public String getType() {
        return obj.optString("type");
    }

    public String getPrice() {
        return obj.optString("price");
    }

    public String getTitle() {
        return obj.optString("title");
    }

    public String getDescription() {
        return obj.optString("description");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPriceCurrencyCode() {
        return obj.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return obj.optLong("price_amount_micros");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
