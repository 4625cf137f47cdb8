// Stand-in for the AppsFlyer attribution SDK (not served): the result of one event request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {

    void onSuccess();

    void onError(int errorCode, String message);
}
