// Stand-in for the U8 framework's user plugin holder: account calls go to the "user" plugin.
package com.u8.sdk.plugin;

public class U8User extends U8Plugin {
    private static U8User instance;

    private U8User() {
        super("user");
    }

    public static U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    public void queryAntiAddiction() {
        call("queryAntiAddiction");
    }
}
