package com.lanrato.riversdk.core.monitor.constants;

import com.lanrato.riversdk.core.login.model.UserType;

/**
 * The login type as the tracked events name it (the same short codes as the login buttons).
 */
public class CallLoginType {

    public static String get(UserType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case ANYNOMOUS_TYPE:
                return "guest";
            case NORMAL_TYPE:
                return "account";
            case FACEBOOK_TYPE:
                return "fb";
            case GOOGLE_TYPE:
                return "gp";
            case TWITTER_TYPE:
                return "tw";
            case MIGRATE_CODE:
                return "mg";
            case LINE_TYPE:
                return "ln";
            case NAVER_TYPE:
                return "nv";
            default:
                return "";
        }
    }
}
