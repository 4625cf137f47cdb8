/*
 * Generic result holder pairing a status, a code and a message with a success flag and a payload
 * of type T; toString renders the payload through StringUtils.objectToString.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.common.utils.StringUtils;

public class PurchaseResult2<T> {

    private int status;
    private int code;
    private String msg;
    /**
     * Boolean.FALSE is unboxed to false; both constructors that leave it unset produce a failed
     * result.
     */
    private boolean success = Boolean.FALSE;
    private T result;

    public PurchaseResult2() {
    }

    public PurchaseResult2(int status, int code, String msg, boolean isSuccess, T result) {
        this.status = status;
        this.code = code;
        this.msg = msg;
        this.success = isSuccess;
        this.result = result;
    }

    /**
     * Leaves status at 0 and success false, so a result built from just a code and message always
     * reports isFailure.
     */
    public PurchaseResult2(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }


    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Labelled "PurchaseResult" and prints the success field as isSuccess.
        return "PurchaseResult{" +
                "status=" + status +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", isSuccess=" + success +
                ", result=" + StringUtils.objectToString(result) +
                '}';
    }
}
