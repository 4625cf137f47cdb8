/*
 * Holds the display and behaviour settings for one dialog button as plain strings, and is
 * Serializable so it can travel inside DialogParams. Every setter stores its value and returns the
 * same instance, so calls can be chained, for example new BtnParams().setText(...).setAction(...).
 * The int colour setters turn a packed colour into a hex string before storing it, so bgColor and
 * textColor are read back as strings either way.
 */
package com.lanrato.riversdk.core.customdialog.model;

import java.io.Serializable;

/**
 * 可定制化的按钮属性，如颜色、背景、执行动作、跳转链接等
 */
public class BtnParams implements Serializable {
    private String text; // 按钮展示的文字
    private String bgColor; // 按钮的背景色
    private String textColor; // 文字颜色
    private String action; // 动作标记
    private String link; // 跳转链接
    private String bgUrl; // 背景图

    public String getText() {
        return text;
    }

    public BtnParams setText(String text) {
        this.text = text;
        return this;
    }

    public String getBgColor() {
        return bgColor;
    }

    public BtnParams setBgColor(String bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    /**
     * Masks off the top byte before formatting, so alpha is dropped and the result is # plus six
     * uppercase hex digits: 0x80FF3300 becomes "#FF3300" and 0x0000000A becomes "#00000A".
     */
    public BtnParams setBgColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.bgColor = colorHexValue;
        return this;
    }

    public String getTextColor() {
        return textColor;
    }

    public BtnParams setTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public BtnParams setTextColor(int colorIntValue){
        String colorHexValue = String.format("#%06X", 0xFFFFFF & colorIntValue);
        this.textColor = colorHexValue;
        return this;
    }

    public String getAction() {
        return action;
    }

    public BtnParams setAction(String action) {
        this.action = action;
        return this;
    }

    public String getLink() {
        return link;
    }

    public BtnParams setLink(String link) {
        this.link = link;
        return this;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public BtnParams setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
        return this;
    }

    @Override
    public String toString() {
        return "BtnParams{" +
                "text='" + text + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", textColor='" + textColor + '\'' +
                ", action='" + action + '\'' +
                ", link='" + link + '\'' +
                '}';
    }
}
