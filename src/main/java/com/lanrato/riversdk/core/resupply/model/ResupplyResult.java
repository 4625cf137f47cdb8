/*
 * Carries a status code, a message and an optional JSON body from one resupply attempt. In the
 * tasks here only a successful request sets data, so hasData is what RetryTask treats as success.
 */
package com.lanrato.riversdk.core.resupply.model;

import org.json.JSONObject;

public class ResupplyResult {

    public final static int CODE_SUCCESS = 1;
    public final static int CODE_EMPTY_PARAMS = 20060;
    public final static int CODE_REQUEST_ERROR = 10001;

    private int code;
    private String message;
    private JSONObject data;

    public ResupplyResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasData(){
        return this.data != null;
    }

}
