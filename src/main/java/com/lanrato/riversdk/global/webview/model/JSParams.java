package com.lanrato.riversdk.global.webview.model;

/**
 * The JSON envelope handed to a page's callback: {"data":..,"msg":..,"result":".."}.
 */
public class JSParams {

    private Object data;

    private String msg;

    private String result;

    public void setData(Object data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
