/*
 * Describes how a linked H5 page should be opened in a WebView: the URL plus five flags, all kept
 * as strings rather than booleans, so their accepted values are whatever the reading code compares
 * them against. Unlike the dialog parameter classes, its setters return void and cannot be
 * chained. CustomConfig embeds it under the JSON key wvConfig.
 */
package com.lanrato.riversdk.core.customdialog.model;

import java.io.Serializable;

/**
 * H5跳转链接的相关参数
 */
public class WebviewParams implements Serializable {
    /**
     * Stored as a raw string; nothing here checks that it is non-empty or a valid URL.
     */
    private String url; // 跳转链接
    /**
     * A missing JSON key leaves each of these flags null rather than giving it a default value.
     */
    private String needLogin; // 是否需要登录
    private String appendParams; // 是否拼接登录参数
    private String transparent; // 是否透明背景
    private String hideToolbar; // 是否隐藏工具条
    private String backToFinish; // 手机物理返回键是否销毁webview

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(String needLogin) {
        this.needLogin = needLogin;
    }

    public String getAppendParams() {
        return appendParams;
    }

    public void setAppendParams(String appendParams) {
        this.appendParams = appendParams;
    }

    public String getTransparent() {
        return transparent;
    }

    public void setTransparent(String transparent) {
        this.transparent = transparent;
    }

    public String getHideToolbar() {
        return hideToolbar;
    }

    public void setHideToolbar(String hideToolbar) {
        this.hideToolbar = hideToolbar;
    }

    public String getBackToFinish() {
        return backToFinish;
    }

    public void setBackToFinish(String backToFinish) {
        this.backToFinish = backToFinish;
    }

    @Override
    public String toString() {
        return "WebviewParams{" +
                "url='" + url + '\'' +
                ", needLogin='" + needLogin + '\'' +
                ", appendParams='" + appendParams + '\'' +
                ", transparent='" + transparent + '\'' +
                ", hideToolbar='" + hideToolbar + '\'' +
                ", backToFinish='" + backToFinish + '\'' +
                '}';
    }
}
