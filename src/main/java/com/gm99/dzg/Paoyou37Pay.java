package com.gm99.dzg;

import android.app.Activity;

import com.u8.sdk.PayParams;

/**
 * U8 pay plugin of the channel: payments go to the channel SDK that the user plugin started.
 */
public class Paoyou37Pay {

    public Paoyou37Pay(Activity context) {
    }

    public void pay(PayParams params) {
        paoyou37SDK.getInstance().pay(params);
    }
}
