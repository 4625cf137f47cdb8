// Stand-in for the U8 framework's pay plugin holder: payments go to the "pay" plugin.
package com.u8.sdk.plugin;

import com.u8.sdk.PayParams;

public class U8Pay extends U8Plugin {
    private static U8Pay instance;

    private U8Pay() {
        super("pay");
    }

    public static U8Pay getInstance() {
        if (instance == null) {
            instance = new U8Pay();
        }
        return instance;
    }

    /**
     * Stand-in for the U8 order server: the order number handed to the plugin is the game's own order id,
     * which the game passes as the extension.
     */
    public void pay(PayParams params) {
        params.setOrderID(params.getExtension());
        call("pay", params);
    }
}
