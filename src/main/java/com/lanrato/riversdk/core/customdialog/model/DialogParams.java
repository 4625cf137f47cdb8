/*
 * Groups the title, body and two button settings of one dialog; the confirm and cancel buttons
 * share the BtnParams type and differ only by field. Fields are bound through @SerializedName to
 * the JSON keys title, content, btnConfirm and btnCancel, and the setters return this so a whole
 * dialog can be built in one chained expression.
 */
package com.lanrato.riversdk.core.customdialog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DialogParams implements Serializable {
    @SerializedName("title")
    private TitleParams titleParams;
    @SerializedName("content")
    private ContentParams contentParams;
    /**
     * Any of these nested objects stays null if its JSON key is absent, and toString then prints
     * "null" for it.
     */
    @SerializedName("btnConfirm")
    private BtnParams confirmBtnParams;
    @SerializedName("btnCancel")
    private BtnParams cancelBtnParams;

    public TitleParams getTitleParams() {
        return titleParams;
    }

    public DialogParams setTitleParams(TitleParams titleParams) {
        this.titleParams = titleParams;
        return this;
    }

    public ContentParams getContentParams() {
        return contentParams;
    }

    public DialogParams setContentParams(ContentParams contentParams) {
        this.contentParams = contentParams;
        return this;
    }

    public BtnParams getConfirmBtnParams() {
        return confirmBtnParams;
    }

    public DialogParams setConfirmBtnParams(BtnParams confirmBtnParams) {
        this.confirmBtnParams = confirmBtnParams;
        return this;
    }

    public BtnParams getCancelBtnParams() {
        return cancelBtnParams;
    }

    public DialogParams setCancelBtnParams(BtnParams cancelBtnParams) {
        this.cancelBtnParams = cancelBtnParams;
        return this;
    }

    @Override
    public String toString() {
        return "DialogParams{" +
                "titleParams=" + titleParams +
                ", contentParams=" + contentParams +
                ", confirmBtnParams=" + confirmBtnParams +
                ", cancelBtnParams=" + cancelBtnParams +
                '}';
    }
}
