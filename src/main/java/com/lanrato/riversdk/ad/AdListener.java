/*
 * Callbacks through which an ad platform reports conversion data and app-open attribution, each
 * with a success and a failure method.
 */
package com.lanrato.riversdk.ad;

import java.util.Map;

public interface AdListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String message);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String message);
}
