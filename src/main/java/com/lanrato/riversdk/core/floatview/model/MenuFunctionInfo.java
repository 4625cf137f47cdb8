/*
 * Holds one menu entry of the floating button as parsed from the settings. Every field is a string
 * except FUNCTION_LANG_NAME, which is a string-to-string map. HAS_RED_POINT is the only field with
 * a setter, so it is the one value that can be changed on an entry after parsing.
 */
package com.lanrato.riversdk.core.floatview.model;

import java.util.Map;

/**
 * One menu entry of the floating button. Field names are the JSON keys.
 */
public class MenuFunctionInfo {

    private String FUNCTION_NAME;
    private Map<String, String> FUNCTION_LANG_NAME;
    private String HAS_RED_POINT;
    private String FUNCTION_ICON;
    private String FUNCTION_TYPE;
    private String FUNCTION_OPEN;
    private String FORWARD_LINK;
    private String FUNCTION_CONFIG_ID;

    public String getFUNCTION_NAME() {
        return FUNCTION_NAME;
    }

    public Map<String, String> getFUNCTION_LANG_NAME() {
        return FUNCTION_LANG_NAME;
    }

    public String getHAS_RED_POINT() {
        return HAS_RED_POINT;
    }

    public void setHAS_RED_POINT(String HAS_RED_POINT) {
        this.HAS_RED_POINT = HAS_RED_POINT;
    }

    public String getFUNCTION_ICON() {
        return FUNCTION_ICON;
    }

    public String getFUNCTION_TYPE() {
        return FUNCTION_TYPE;
    }

    public String getFUNCTION_OPEN() {
        return FUNCTION_OPEN;
    }

    public String getFORWARD_LINK() {
        return FORWARD_LINK;
    }

    public String getFUNCTION_CONFIG_ID() {
        return FUNCTION_CONFIG_ID;
    }
}
