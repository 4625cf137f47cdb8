package com.gm99.dzg;

import android.app.Activity;

import com.u8.sdk.UserExtraData;

/**
 * U8 user plugin of the channel: built by U8 with the game activity, it starts the channel SDK and
 * hands each account call to it.
 */
public class Paoyou37User {

    public Paoyou37User(Activity context) {
        paoyou37SDK.getInstance().initSDK(context);
    }

    public void login() {
        paoyou37SDK.getInstance().login();
    }

    public void login(String customData) {
        paoyou37SDK.getInstance().loginCustom();
    }

    public void switchLogin() {
        paoyou37SDK.getInstance().switchLogin();
    }

    public void logout() {
        paoyou37SDK.getInstance().logout();
    }

    public void showAccountCenter() {
        paoyou37SDK.getInstance().ShowUserCenter();
    }

    public void faq() {
        paoyou37SDK.getInstance().faq();
    }

    public void openLink(String url) {
        paoyou37SDK.getInstance().openLink(url);
    }

    public void submitExtraData(UserExtraData data) {
        paoyou37SDK.getInstance().submitExtraData(data);
    }

    public void exit() {
        paoyou37SDK.getInstance().exit();
    }
}
