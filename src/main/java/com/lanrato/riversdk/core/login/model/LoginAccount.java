package com.lanrato.riversdk.core.login.model;

/**
 * An account saved on this device with its password.
 */
public class LoginAccount {

    private final String account;
    private final String pwd;

    public LoginAccount(String account, String pwd) {
        this.account = account;
        this.pwd = pwd;
    }

    public String getAccount() {
        return account;
    }

    public String getPwd() {
        return pwd;
    }
}
