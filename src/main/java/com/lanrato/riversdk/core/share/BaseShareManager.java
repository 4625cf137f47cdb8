/*
 * Shared steps for shares that earn an award; subclasses supply init and share. shareWithAward
 * checks the picture file, stores the award, builds the game, user and role parameters, and shares
 * the picture through SocialApi for the given app package. Only a successful share leads to
 * requestAward, which adds a timestamp, signs the parameters with the secret key and posts them to
 * the reward url. Each outcome ends in one ShareResultListener.onFinished call: 1 for an award, 0
 * for a missing picture, a refused award or a network error, -1 for cancel, and the social code
 * for share failures.
 */
package com.lanrato.riversdk.core.share;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;
import com.lanrato.riversdk.core.social.api.SocialApi;
import com.lanrato.riversdk.core.social.callback.SocialCallback;
import com.lanrato.riversdk.core.social.model.ShareContent;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * A share that earns an award: the picture is shared through the social app, then the award is
 * asked from the social app host with a request signed by the secret key.
 */
public abstract class BaseShareManager {

    public static final String TAG = "BaseShareManager";

    /**
     * A new SocialApi replaces this on every shareWithAward call, so it holds only the latest
     * share's api.
     */
    protected SocialApi socialApi;
    protected ShareAwardInfo awardInfo;

    public abstract void init(Activity activity, Bundle metaInfo);

    public abstract void share(Activity activity, ShareAwardInfo shareAward, String picturePath, ShareResultListener listener);

    protected Bundle buildShareBundle(ShareAwardInfo award) {
        Bundle bundle = new Bundle();
        // Game ids come from the SDK config and the user id from the session at build time; the
        // server and role fields come from the award.
        bundle.putString("gameId", GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID"));
        bundle.putString("gameCode", GameConfigManager.getInstance().getSdkConfig().getStringData("GAMECODE"));
        bundle.putString("userId", UserSession.getInstance().getUserId());
        bundle.putString("serverCode", award.getServerCode());
        bundle.putString("roleId", award.getRoleId());
        bundle.putString("roleName", award.getRoleName());
        bundle.putString("shareAwardId", award.getShareAwardId());
        return bundle;
    }

    /**
     * A missing picture is reported to the listener with code 0.
     */
    protected boolean checkPicturePath(Activity activity, String path, ShareResultListener listener) {
        // isFile is false for a directory as well as for a missing path.
        if (path != null && new File(path).isFile()) {
            return true;
        }
        LogHelper.w(TAG, "picture not found: " + path);
        listener.onFinished(0, "picture not found: " + path);
        return false;
    }

    protected void saveAwardInfo(ShareAwardInfo award) {
        this.awardInfo = award;
    }

    /**
     * The server's clock, in seconds, from data.time of the reply.
     */
    protected void requestServerTime(Activity activity, String url, String secretKey, Bundle args, final ResultCallback<Long> callback) {
        RequestEntity params = RequestEntity.obtain(args);
        // The signature is computed before the sign entry is added, and sign skips that key
        // anyway.
        params.put("sign", sign(params, secretKey));
        NetManager.getInstance().post(activity, url, params, false, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                // checkResult only calls onFailure, so the empty onSuccess is never reached;
                // failures are passed on to the caller's callback.
                if (checkResult(result, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(int code, String msg) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        callback.onFailure(code, msg);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }
                })) {
                    // data is known to be non-null here because checkResult required it.
                    callback.onSuccess(1, result.optJSONObject("data").optLong("time"));
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                // A network error is reported as code 0.
                callback.onError(0, errorMsg);
            }
        });
    }

    /**
     * The values in key order, then the secret key, signed.
     */
    protected String sign(Map<String, String> params, String secretKey) {
        StringBuilder raw = new StringBuilder();
        // TreeMap orders entries by key, so the signature does not depend on the map's iteration
        // order. For example, {"userId":"u1","gameId":"g7"} with key "k" gives the raw string
        // "g7u1k".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // The sign entry and null values are left out, so signing a map that already carries a
            // sign gives the same result.
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                raw.append(entry.getValue());
            }
        }
        return SignUtils.sign(raw.append(secretKey).toString());
    }

    /**
     * result 1 passes; anything else is reported to the callback as a failure.
     */
    protected boolean checkResult(JSONObject result, ResultCallback<String> callback) {
        // result 1 alone is not enough; a reply without a data object also fails.
        if (result != null && result.optInt("result") == 1 && result.optJSONObject("data") != null) {
            return true;
        }
        // A null reply is reported as code 0 with an empty message.
        callback.onFailure(result == null ? 0 : result.optInt("code"), result == null ? "" : result.optString("msg"));
        return false;
    }

    /**
     * Shares the picture through the given app, and on success asks host + rewardPath for the award.
     */
    protected void shareWithAward(final Activity activity, ShareAwardInfo award, String picturePath, final ShareResultListener listener,
                                  String appPackage, final String rewardUrl, final String secretKey) {
        if (!checkPicturePath(activity, picturePath, listener)) {
            return;
        }
        // Stored before the share starts, so awardInfo holds this award even if the share then
        // fails.
        saveAwardInfo(award);
        // The parameters are built now, so the user id is the one in the session when the share
        // starts, not when the award request is sent.
        final Bundle args = buildShareBundle(award);
        ShareContent content = new ShareContent();
        content.imageUrl = picturePath;
        socialApi = new SocialApi();
        socialApi.with(appPackage).share(activity, content, new SocialCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle result) {
                // Only a successful share asks for the award; failure, error and cancel report
                // straight to the listener.
                requestAward(activity, rewardUrl, secretKey, args, listener);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFinished(code, msg);
            }

            @Override
            public void onCancel() {
                // -1 marks a cancel, distinct from the 0 used for failures.
                listener.onFinished(-1, "cancel");
            }

            @Override
            public void onError(int code, String msg, Map<String, Object> extra) {
                listener.onFinished(code, msg);
            }
        });
    }

    private void requestAward(Activity activity, String url, String secretKey, Bundle args, final ShareResultListener listener) {
        RequestEntity params = RequestEntity.obtain(args);
        // The timestamp is added before signing, so it is covered by the signature.
        params.put("timestamp", ActivityUtils.getTimestamp());
        params.put("sign", sign(params, secretKey));
        NetManager.getInstance().post(activity, url, params, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                // Any result other than 1 is reported as 0, together with the server's msg.
                listener.onFinished(result.optInt("result") == 1 ? 1 : 0, result.optString("msg"));
            }

            @Override
            public void callbackError(String errorMsg) {
                listener.onFinished(0, errorMsg);
            }
        });
    }
}
