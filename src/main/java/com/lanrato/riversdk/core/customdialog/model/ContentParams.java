/*
 * Carries the text and colours of the dialog body, plus an optional background image URL, as
 * strings. The setters return this so settings can be chained, and the int overloads of setBgColor
 * and setTextColor store a colour as # plus six uppercase hex digits.
 */
package com.lanrato.riversdk.core.customdialog.model;

import java.io.Serializable;

public class ContentParams implements Serializable {
    private String text; // 弹框展示的文案
    private String bgColor; // 弹框的背景色，文案的背景色
    private String bgUrl; // 弹框的背景图
    private String textColor; // 文字的颜色

    public String getText() {
        return text;
    }

    public ContentParams setText(String text) {
        this.text = text;
        return this;
    }

    public String getBgColor() {
        return bgColor;
    }

    public ContentParams setBgColor(String bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    /**
     * The 0xFFFFFF mask discards alpha, so an opaque red 0xFFFF0000 is stored as "#FF0000", the
     * same string a fully transparent red 0x00FF0000 would give.
     */
    public ContentParams setBgColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.bgColor = colorHexValue;
        return this;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public ContentParams setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
        return this;
    }

    public String getTextColor() {
        return textColor;
    }

    public ContentParams setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public ContentParams setTextColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.textColor = colorHexValue;
        return this;
    }

    @Override
    public String toString() {
        return "ContentParams{" +
                "text='" + text + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", bgUrl='" + bgUrl + '\'' +
                ", textColor='" + textColor + '\'' +
                '}';
    }
}
