/*
 * Keeps at most one config per platform in a shared concurrent map, and each setter replaces that
 * platform's entry. ComponentManager treats a platform as usable only when this map holds a config
 * for it.
 */
package com.lanrato.riversdk.component.core.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configured platforms and their keys.
 */
public class PlatformInfo {

    public enum Platform {
        GOOGLEPLAY, ONESTORE, THIRD_PARTY, TWITTER
    }

    /**
     * An immutable set of three strings whose meaning depends on the platform. A setter passes
     * null for any value its platform lacks.
     */
    public static class PlatformConfig {
        private final String appId;
        private final String apiKey;
        private final String ext;

        public PlatformConfig(String appId, String apiKey, String ext) {
            this.appId = appId;
            this.apiKey = apiKey;
            this.ext = ext;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getExt() {
            return ext;
        }
    }

    public static Map<Platform, PlatformConfig> configs = new ConcurrentHashMap<>();

    /**
     * Google Play needs only an API key, so appId and ext are null.
     */
    public static void setGoogleConfig(String apiKey) {
        configs.put(Platform.GOOGLEPLAY, new PlatformConfig(null, apiKey, null));
    }

    /**
     * OneStore keeps both an app id and a key; ext stays null.
     */
    public static void setOneStoreConfig(String appId, String apiKey) {
        configs.put(Platform.ONESTORE, new PlatformConfig(appId, apiKey, null));
    }

    /**
     * Consumer key as appId, consumer secret as apiKey, the developer mode flag as ext.
     */
    public static void setTwitterConfig(String consumerKey, String consumerSecret, boolean developerMode) {
        // The flag is stored as the text "true" or "false".
        configs.put(Platform.TWITTER, new PlatformConfig(consumerKey, consumerSecret, String.valueOf(developerMode)));
    }
}
