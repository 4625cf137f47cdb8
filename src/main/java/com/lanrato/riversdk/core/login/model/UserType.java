package com.lanrato.riversdk.core.login.model;

/**
 * Login types.
 */
public enum UserType {
    NULL_TYPE,
    ANYNOMOUS_TYPE,
    NORMAL_TYPE,
    FACEBOOK_TYPE,
    GOOGLE_TYPE,
    TWITTER_TYPE,
    GAMECENTER_TYPE,
    MIGRATE_CODE,
    LINE_TYPE,
    NAVER_TYPE;

    /**
     * Parses a constant name; null or an unknown name gives NULL_TYPE.
     */
    public static UserType toUserType(String type) {
        for (UserType userType : values()) {
            if (userType.name().equals(type)) {
                return userType;
            }
        }
        return NULL_TYPE;
    }
}
