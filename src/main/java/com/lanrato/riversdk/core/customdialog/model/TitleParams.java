/*
 * Holds the dialog title's text, colours and background image URL as strings, with chainable
 * setters that return this. Colour setters accept either a ready string, stored unchanged, or a
 * packed int that is converted to # plus six uppercase hex digits.
 */
package com.lanrato.riversdk.core.customdialog.model;

import java.io.Serializable;

public class TitleParams implements Serializable {
    private String text; // 标题展示的文字
    private String bgColor; // 标题的背景色
    private String textColor; // 文字的颜色
    private String bgUrl; // 背景图

    public String getText() {
        return text;
    }

    public TitleParams setText(String text) {
        this.text = text;
        return this;
    }

    public String getBgColor() {
        return bgColor;
    }

    public TitleParams setBgColor(String bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    /**
     * Only the low 24 bits count: 0xFF1A2B3C and 0x001A2B3C both become "#1A2B3C", so transparency
     * cannot be expressed through this overload.
     */
    public TitleParams setBgColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.bgColor = colorHexValue;
        return this;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public TitleParams setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
        return this;
    }

    public String getTextColor() {
        return textColor;
    }

    public TitleParams setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public TitleParams setTextColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.textColor = colorHexValue;
        return this;
    }

    @Override
    public String toString() {
        return "TitleParams{" +
                "text='" + text + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", bgUrl='" + bgUrl + '\'' +
                ", textColor='" + textColor + '\'' +
                '}';
    }
}
