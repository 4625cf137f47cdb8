/*
 * Runs one delivery request for a stored purchase. execute counts the attempt and checks that a
 * PurchaseFlow and both halves of the ResupplyInfo exist. It builds the request fields with
 * buildExtras, overlays extras added by putParam, and sends them through NetManager.requestSync to
 * the URL the flow gives for the purchase's platform. sendRequest turns the outcome into a
 * ResupplyResult: a successful response with a body becomes CODE_SUCCESS with parsed JSON, and
 * anything else gets an error code and message. Tasks are identified by tag alone.
 */
package com.lanrato.riversdk.core.resupply.task;

import android.os.Build;
import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.resupply.listener.ResupplyListener;
import com.lanrato.riversdk.core.resupply.model.ResupplyInfo;
import com.lanrato.riversdk.core.resupply.model.ResupplyResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliverTask implements ResupplyTask {

    /**
     * Identity of the task: equals and hashCode read only this, so two tasks with the same tag
     * count as one whatever they carry.
     */
    protected String tag;
    /**
     * Counts execute calls, whatever their outcome, so the retry limit also ends a task whose
     * parameters are missing.
     */
    protected int resupplyTime = 0;
    protected ResupplyInfo resupplyInfo;
    protected ResupplyListener<JSONObject> callback;
    /**
     * Only stored and reported through needRetry(); RetryTask clears it in its constructor because
     * it retries by itself.
     */
    protected boolean needRetry = true;

    /**
     * Extra request fields from putParam, kept across execute calls, so a key set once is sent on
     * every later attempt until replaced.
     */
    protected Map<String, String> params;

    public DeliverTask(String tag, ResupplyInfo info) {
        this.tag = tag;
        this.resupplyInfo = info;
        this.params = new HashMap<>();
    }

    public ResupplyInfo getResupplyInfo() {
        return resupplyInfo;
    }

    public void putParam(String key, String value) {
        this.params.put(key, value);
    }

    public int getResupplyTime() {
        return resupplyTime;
    }

    public void setCallback(ResupplyListener<JSONObject> cb) {
        this.callback = cb;
    }

    public void disableRetry() {
        this.needRetry = false;
    }

    public boolean needRetry(){
        return needRetry;
    }

    public ResupplyListener<JSONObject> getCallback() {
        return callback;
    }

    @Override
    public ResupplyResult execute(PurchaseFlow pf) {
        // get the times of already deliver
        resupplyTime++;

        if (pf == null) {
            return new ResupplyResult(ResupplyResult.CODE_EMPTY_PARAMS, "UNKNOWN ERROR");
        }
        // Both halves of the info are required because buildExtras and the platform lookup
        // read them.
        if (resupplyInfo == null
                || resupplyInfo.getStorePurchaseData() == null
                || resupplyInfo.getOrderInfo() == null) {
            return new ResupplyResult(ResupplyResult.CODE_EMPTY_PARAMS, "Empty parameters");
        }

        // buildExtras must return a mutable map, since the extra params are merged into it below.
        Map<String,String> request = pf.buildExtras(resupplyInfo.getOrderInfo(), resupplyInfo.getStorePurchaseData());
        if(params != null && params.size() > 0){
            // Applied after buildExtras, so an extra param replaces a built one with the
            // same key.
            request.putAll(params);
        }

        // The request goes to the URL that getChannelName returns for the purchase's store platform.
        return sendRequest(pf.getChannelName(resupplyInfo.getStorePurchaseData().getPlatform()), request);
    }

    /**
     * 进行补发请求
     * @return 请求结果
     */
    private ResupplyResult sendRequest(String url, Map<String,String> request) {
        if (TextUtils.isEmpty(url) || request == null) {
            return new ResupplyResult(ResupplyResult.CODE_EMPTY_PARAMS, "Empty parameters");
        }
        try {
            Response response = NetManager.getInstance().requestSync(url, request);
            // A successful response whose body is not valid JSON throws JSONException and ends up
            // as CODE_REQUEST_ERROR, not success.
            if (response.isSuccessful() && response.body() != null) {
                String result = response.body().string();
                ResupplyResult ret = new ResupplyResult(ResupplyResult.CODE_SUCCESS, "SUCCESS");
                ret.setData(new JSONObject(result));
                return ret;
            } else {
                // string() reads the error body's text and closes it, which frees the connection.
                String msg = (response.body() != null ? response.body().string() : null) + ":"+ response.message();
                // With no body the message starts with the text null, e.g. a reason phrase of Not
                // Found gives "null:Not Found".
                return new ResupplyResult(ResupplyResult.CODE_REQUEST_ERROR, msg);
            }
        } catch (IOException e) {
            // Network failures and JSON parse errors both map to CODE_REQUEST_ERROR with the
            // exception text, so the code alone cannot tell them apart.
            e.printStackTrace();
            return  new ResupplyResult(ResupplyResult.CODE_REQUEST_ERROR, e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return  new ResupplyResult(ResupplyResult.CODE_REQUEST_ERROR, e.toString());
        }
    }

    /**
     * A tag that fails StringUtils.isNotEmpty never matches, not even this task itself. Otherwise
     * any DeliverTask with the same tag matches, including a RetryTask.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeliverTask)) {
            return super.equals(obj);
        }

        DeliverTask other = (DeliverTask) obj;
        return StringUtils.isNotEmpty(tag) && tag.equals(other.tag);
    }

    @Override
    public String toString() {
        return "DeliverTask{" +
                "tag='" + tag + '\'' +
                ", resupplyTime=" + resupplyTime +
                ", resupplyInfo=" + resupplyInfo +
                ", needRetry=" + needRetry +
                '}';
    }

    /**
     * Objects.hash wraps the tag in a one-element array, so on KitKat and up the hash is 31 plus
     * the tag's hash. Example: tag "a" gives 128 there and 97 below KitKat; each value is stable
     * on one device. Below KitKat a null tag throws here.
     */
    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return  Objects.hash(tag);
        } else {
            return  tag.hashCode();
        }
    }

}
