/*
 * Holds one cached login: the user type, a unique login id and the server's login JSON, whose
 * "data" object supplies the login token and a TIMESTAMP in seconds. Instances come from the
 * public constructor or the Builder, which passes its three fields through unchanged. isExpired
 * decides whether the cache may still be used.
 */
package com.lanrato.riversdk.core.login.cache;

import com.lanrato.riversdk.core.login.model.UserType;

import org.json.JSONObject;

public class LoginCache {

    /**
     * Twelve hours in seconds (43200), compared against a TIMESTAMP that is also in seconds.
     */
    private static final long CACHE_EXPIRE_SECONDS = 12 * 60 * 60;

    private UserType loginType;
    private String loginUniqueId;
    private JSONObject loginResult;

    private LoginCache() {
    }

    public LoginCache(UserType loginType, String loginUniqueId, JSONObject loginResult) {
        this.loginType = loginType;
        this.loginUniqueId = loginUniqueId;
        this.loginResult = loginResult;
    }


    public UserType getLoginType() {
        return loginType;
    }

    public String getLoginUniqueId() {
        return loginUniqueId;
    }

    public JSONObject getLoginResult() {
        return loginResult;
    }

    /**
     * Returns an empty string when the result or its data object is missing, and optString also
     * gives an empty string for an absent key.
     */
    public String getTimestamp() {
        if (loginResult == null) {
            return "";
        }
        JSONObject data = loginResult.optJSONObject("data");
        if (data != null) {
            return data.optString("TIMESTAMP");
        }
        return "";
    }

    public String getLoginToken() {
        if (loginResult == null) {
            return "";
        }
        JSONObject data = loginResult.optJSONObject("data");
        if (data != null) {
            return data.optString("LOGIN_TOKEN");
        }
        return "";
    }

    public boolean isExpired() {
        if (loginResult == null) {
            return true;
        }
        // Zero stands for an unusable timestamp. An absent data object, or a TIMESTAMP that fails
        // to parse (for example an empty string), leaves it at 0 and makes the cache count as
        // expired.
        long timestamp = 0;
        try {
            JSONObject data = loginResult.optJSONObject("data");
            if (data != null) {
                timestamp = Long.parseLong(data.optString("TIMESTAMP"));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        if (timestamp == 0) {
            return true;
        }

        long currentTimestamp = System.currentTimeMillis() / 1000;
        // Example: with TIMESTAMP 1000, the cache is expired at current time 44200 (difference
        // 43200) but still valid at 44199. A timestamp ahead of the device clock gives a negative
        // difference and counts as valid.
        return (currentTimestamp - timestamp) >= CACHE_EXPIRE_SECONDS;
    }

    @Override
    public String toString() {
        return "LoginCache{" +
                "loginType=" + loginType +
                "loginUniqueId=" + loginUniqueId +
                ", loginResult=" + loginResult +
                '}';
    }


    /**
     * Fields left unset on the Builder reach the LoginCache as null.
     */
    public static final class Builder {
        private UserType loginType;
        private String loginUniqueId;
        private JSONObject loginResult;

        public Builder() {
        }

        public Builder setLoginType(UserType loginType) {
            this.loginType = loginType;
            return this;
        }

        public Builder setLoginUniqueId(String loginUniqueId) {
            this.loginUniqueId = loginUniqueId;
            return this;
        }

        public Builder setLoginResult(JSONObject loginResult) {
            this.loginResult = loginResult;
            return this;
        }

        public LoginCache build() {
            return new LoginCache(loginType, loginUniqueId, loginResult);
        }

    }
}
