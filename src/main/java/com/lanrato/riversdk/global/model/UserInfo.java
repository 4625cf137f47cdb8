/*
 * Holds the logged-in user's fields, set once in the constructor. With no getters, Gson reads the
 * private fields, and their names become the JSON keys.
 */
package com.lanrato.riversdk.global.model;

/**
 * The logged-in user as the web pages read it (serialized with Gson).
 */
public class UserInfo {

    private final String email;
    private final String loginName;
    private final String phone;
    private final String loginPwd;
    private final String userId;
    private final String userName;

    public UserInfo(String email, String loginName, String phone, String loginPwd, String userId, String userName) {
        this.email = email;
        this.loginName = loginName;
        this.phone = phone;
        this.loginPwd = loginPwd;
        this.userId = userId;
        this.userName = userName;
    }
}
