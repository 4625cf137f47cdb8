/*
 * Top-level dialog configuration: whether to show, how long to delay, and the nested dialog and
 * WebView settings. The Gson @SerializedName annotations map the JSON keys dialogConfig and
 * wvConfig onto the differently named fields, so renaming a field in Java does not change the JSON
 * it expects.
 */
package com.lanrato.riversdk.core.customdialog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 弹框相关配置，包括Dialog、H5链接
 */
public class CustomConfig implements Serializable {
    private int isShow; // 是否弹出
    private long showDelay; // 弹出的延迟时间
    /**
     * Left null by Gson when the JSON has no dialogConfig key, so callers must check before
     * reading the nested params.
     */
    @SerializedName("dialogConfig")
    private DialogParams dialogParams; // 弹框相关的配置内容
    @SerializedName("wvConfig")
    private WebviewParams webviewParams; // webview跳转链接相关的配置内容

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    public WebviewParams getWebviewParams() {
        return webviewParams;
    }

    public void setWebviewParams(WebviewParams webviewParams) {
        this.webviewParams = webviewParams;
    }

    public long getShowDelay() {
        return showDelay;
    }

    public void setShowDelay(long showDelay) {
        this.showDelay = showDelay;
    }

    @Override
    public String toString() {
        return "CustomConfig{" +
                "isShow=" + isShow +
                ", showDelay=" + showDelay +
                ", dialogParams=" + dialogParams +
                ", webviewParams=" + webviewParams +
                '}';
    }
}
