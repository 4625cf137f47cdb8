// Stand-in for the U8 framework's holder of the channel's special calls ("special" plugin).
package com.u8.sdk.plugin;

import android.app.Activity;

public class U8SpecialInterface extends U8Plugin {
    private static U8SpecialInterface instance;

    private U8SpecialInterface() {
        super("special");
    }

    public static U8SpecialInterface getInstance() {
        if (instance == null) {
            instance = new U8SpecialInterface();
        }
        return instance;
    }

    public boolean isFromGameCenter(Activity activity) {
        return Boolean.TRUE.equals(call("isFromGameCenter", activity));
    }
}
