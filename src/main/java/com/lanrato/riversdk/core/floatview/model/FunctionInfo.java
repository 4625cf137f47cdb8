package com.lanrato.riversdk.core.floatview.model;

import java.util.List;

/**
 * The floating-button settings from the get_sdk_param action: on/off state, menu entries and the
 * button's images. Field names are the JSON keys.
 */
public class FunctionInfo {

    private String sdk_state;
    private List<MenuFunctionInfo> function_lists;
    private String sdk_url;
    private String sdk_bg_url;
    private String sdk_icon;

    public String getSdk_state() {
        return sdk_state;
    }

    public List<MenuFunctionInfo> getFunction_lists() {
        return function_lists;
    }

    public String getSdk_url() {
        return sdk_url;
    }

    public String getSdk_bg_url() {
        return sdk_bg_url;
    }

    public String getSdk_icon() {
        return sdk_icon;
    }
}
