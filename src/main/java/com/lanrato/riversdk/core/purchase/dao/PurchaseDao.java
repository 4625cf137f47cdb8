package com.lanrato.riversdk.core.purchase.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Local purchase preferences: the last purchase request, the third-party payment switch and the
 * pre-register reward marker.
 */
public class PurchaseDao {

    private static final String PREFS_NAME = "river_purchase";
    private static final String KEY_THIRD_PAYMENT_OPEN = "THIRD_PAYMENT_OPEN";
    private static final String KEY_PRE_REGISTER_REWARDED = "PRE_REGISTER_REWARDED";

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the String and int entries of the bundle under their own keys.
     */
    public void setBundle(Context context, Bundle bundle) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, value == null ? null : value.toString());
            }
        }
        editor.apply();
    }

    public boolean isThirdPaymentOpen(Context context) {
        return prefs(context).getBoolean(KEY_THIRD_PAYMENT_OPEN, false);
    }

    public void setThirdPaymentOpen(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_THIRD_PAYMENT_OPEN, open).apply();
    }

    /**
     * True once the pre-register reward has been granted on this device.
     */
    public boolean hasPreRegisterReward(Context context) {
        return prefs(context).getBoolean(KEY_PRE_REGISTER_REWARDED, false);
    }

    /**
     * Called after the reward was granted: it is not pending any more.
     */
    public void clearPreRegisterReward(Context context) {
        prefs(context).edit().putBoolean(KEY_PRE_REGISTER_REWARDED, true).apply();
    }
}
