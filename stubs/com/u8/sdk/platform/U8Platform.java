// Stand-in for the U8 framework's platform entry: the game's calls, routed to the plugins (see U8SDK).
package com.u8.sdk.platform;

import android.app.Activity;

import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;

public class U8Platform {
    private static U8Platform instance;

    public static U8Platform getInstance() {
        if (instance == null) {
            instance = new U8Platform();
        }
        return instance;
    }

    public void init(Activity activity, U8InitListener listener) {
        U8SDK.getInstance().init(activity, listener);
    }

    public void login(Activity activity) {
        U8User.getInstance().call("login");
    }

    public void ShowUserCenter(Activity activity) {
        U8User.getInstance().call("showAccountCenter");
    }

    public void queryAntiAddiction() {
        U8User.getInstance().queryAntiAddiction();
    }

    public void pay(Activity activity, PayParams params) {
        U8Pay.getInstance().pay(params);
    }

    public void faq(Activity activity) {
        U8User.getInstance().call("faq");
    }

    public void showBbs(Activity activity) {
        U8User.getInstance().call("showBbs");
    }

    public void showGift(Activity activity) {
        U8User.getInstance().call("showGift");
    }

    public void bindPhone(Activity activity) {
        U8User.getInstance().call("bindPhone");
    }

    public void submitExtraData(UserExtraData data) {
        U8User.getInstance().call("submitExtraData", data);
    }

    public void switchAccount() {
        U8User.getInstance().call("switchLogin");
    }

    public void logout() {
        U8User.getInstance().call("logout");
    }

    /**
     * A user plugin with its own exit handling gets the call; otherwise the game is told to handle it.
     */
    public void exitSDK(U8ExitListener listener) {
        if (U8User.getInstance().isSupport("exit")) {
            U8User.getInstance().call("exit");
        } else {
            listener.onGameExit();
        }
    }

    public void openLink(Activity activity, String url) {
        U8User.getInstance().call("openLink", url);
    }
}
