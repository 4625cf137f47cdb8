// Stand-in for the AppsFlyer attribution SDK (not served): the conversion callbacks.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String message);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String message);
}
