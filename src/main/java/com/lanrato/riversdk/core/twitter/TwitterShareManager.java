/*
 * Runs a Twitter share that earns a server-side reward, as a chain of asynchronous steps. share
 * records the picture path, and syncTimeAndShare fetches the server time and stores the clock
 * offset in the bundle. Either uploadPictureAndRequest or requestShareContent then fetches share
 * content, handleShareContent extracts it, shareToTwitter posts through SocialApi, and
 * requestReward asks the server to verify the post. Each server request adds an offset-corrected
 * timestamp and a signature made with secretKey. Host, key and the current picture path are
 * instance state on the singleton, so init must run before share, and the picture path belongs to
 * the latest share call.
 */
package com.lanrato.riversdk.core.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ImageUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.helper.DeveloperModeConfig;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.share.BaseShareManager;
import com.lanrato.riversdk.core.share.ShareAwardInfo;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;
import com.lanrato.riversdk.core.social.api.SocialApi;
import com.lanrato.riversdk.core.social.callback.SocialCallback;
import com.lanrato.riversdk.core.social.model.ShareContent;

import java.util.Map;

import org.json.JSONObject;

public class TwitterShareManager extends BaseShareManager{

    public static final String TAG = "TwitterShare";

    private volatile static TwitterShareManager instance = null;

    /**
     * Double-checked locking on a volatile field, so only one manager is created.
     */
    public static TwitterShareManager getInstance() {
        if (instance == null) {
            synchronized (TwitterShareManager.class) {
                if (instance == null) {
                    instance = new TwitterShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * URLs are built by appending paths directly to this host, so the configured host must already
     * end with a slash.
     */
    private String socialAppHost;
    private String secretKey;

    private TwitterShareManager(){
    }

    @Override
    public void init(Activity context, Bundle metaInfo) {
        // metaInfo must not be null, because both values are read from it.
        socialAppHost = metaInfo.getString("SOCIAL_APP_HOST");
        secretKey = metaInfo.getString("SECRETKEY");

        // The Twitter consumer key and secret are set before validation, so they are configured
        // even when init then throws.
        PlatformInfo.setTwitterConfig(ResourceUtils.getString(context, "com.twitter.sdk.android.CONSUMER_KEY"),
            ResourceUtils.getString(context, "com.twitter.sdk.android.CONSUMER_SECRET"),
                DeveloperModeConfig.isDeveloperMode());

        if (StringUtils.isEmpty(socialAppHost)
                || StringUtils.isEmpty(secretKey)) {
            // A missing host or secret key makes init fail with IllegalArgumentException.
            throw new IllegalArgumentException("params is null!");
        }
    }

    @Override
    public void share(final Activity activity, final ShareAwardInfo shareAward, final String picturePath, final ShareResultListener listener) {

        // With no picture, award info is not saved, an earlier share's picture is dropped and the
        // flow goes straight to server-time sync.
        if(TextUtils.isEmpty(picturePath)){
            this.picturePath = null;
            syncTimeAndShare(activity, buildShareBundle(shareAward), listener);
            return;
        }

        // Stops here when checkPicturePath returns false, and no request is sent.
        if(!checkPicturePath(activity, picturePath, listener)){ return; }
        // Award info is saved only on the picture path of this method.
        saveAwardInfo(shareAward);// 保存奖励信息
        this.picturePath = picturePath;

        syncTimeAndShare(activity, buildShareBundle(shareAward), listener);
    }

    /**
     * Read inside the server-time callback instead of being passed along, so a later share call
     * changes which branch an earlier pending callback takes.
     */
    private String picturePath;

    private void syncTimeAndShare(final Activity activity, final Bundle bundle, final ShareResultListener listener){

        String requestUrl = socialAppHost + "common/time";

        ResultCallback<Long> callback = new ResultCallback<Long>() {
            @Override
            public void onSuccess(int code, Long serverSeconds) {
                // The offset is server seconds minus device seconds. Example: server 5100 and
                // device 5000 give 100, so later request timestamps are device time plus 100.
                long currentTimeSeconds = System.currentTimeMillis()/1000;
                long difference = serverSeconds - currentTimeSeconds;
                LogHelper.i(TAG, "requestServerTimestamp callbackSuccess serverTimeMillis:" + serverSeconds +" difference:"+difference);

                bundle.putLong("difference",difference);
                // With a picture, the image is uploaded along with the content request. Without
                // one, a plain POST is sent.
                if(!TextUtils.isEmpty(picturePath)){
                    uploadPictureAndRequest(activity, picturePath, bundle, listener);
                }else{
                    requestShareContent(activity, bundle, listener);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Failure and error from the time request both end the share with the code and
                // message given.
                listener.onFinished(code, msg);
            }

            @Override
            public void onError(int code, String msg) {
                listener.onFinished(code, msg);
            }
        };

        // requestServerTime is inherited, and the bundle is passed along with the URL and secret
        // key.
        requestServerTime(activity, requestUrl, secretKey, bundle, callback);
    }

    private void requestShareContent(final Activity context, final Bundle awardBundle, final ShareResultListener shareResult) {
        RequestEntity param = RequestEntity.obtain(awardBundle);

        String requestUrl = socialAppHost + "ingame/get_twitter_content";
        // The timestamp is added before signing so the signature covers it, and the signature is
        // added after so it is not part of its own input.
        long timestamp_seconds = System.currentTimeMillis()/1000 + awardBundle.getLong("difference");
        param.put("timestamp", String.valueOf(timestamp_seconds));
        String sign = sign(param, secretKey);
        param.put("sign", sign);

        NetManager.getInstance().post(context, requestUrl, param, true, new JsonCallback<JSONObject>(){
            @Override
            public void callbackSuccess(JSONObject jsonResult) {
                // 处理从后台获取的分享信息
                handleShareContent(context, jsonResult, awardBundle, shareResult);
            }

            @Override
            public void callbackError(String errMsg) {
                // Transport errors are reported with code 0.
                shareResult.onFinished(0, errMsg);
            }
        });
    }

    private void uploadPictureAndRequest(final Activity activity, String picturePath, final Bundle awardBundle, final ShareResultListener shareResult){
        RequestEntity params = RequestEntity.obtain(awardBundle);

        String requestUrl = socialAppHost + "ingame/get_twitter_content";
        long timestamp_second = System.currentTimeMillis()/1000 + awardBundle.getLong("difference");
        params.put("timestamp", String.valueOf(timestamp_second));
        String sign = sign(params, secretKey);
        params.put("sign", sign);

        ImageUtils.prepareImage(picturePath);

        // Same content endpoint as requestShareContent, but the picture is sent as the "pic" file
        // field together with the signed parameters.
        NetManager.getInstance().uploadFile(activity, requestUrl, "pic", picturePath,params, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject jsonResult) {
                handleShareContent(activity, jsonResult, awardBundle, shareResult);
            }

            @Override
            public void callbackError(String errMsg) {
                shareResult.onFinished(0, errMsg);
            }
        });
    }

    private void handleShareContent(final Activity activity, final JSONObject jsonResult, final Bundle awardBundle, final ShareResultListener shareResult){
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(int code, String msg) {
                shareResult.onFinished(code, msg);
            }

            @Override
            public void onFailure(int code, String msg) {
                shareResult.onFinished(code, msg);
            }

            @Override
            public void onError(int code, String msg) {
                shareResult.onFinished(code, msg);
            }
        };
        // checkResult reports non-success through the callback. Posting continues only when the
        // result is a success and carries a data object.
        boolean isSuccess = checkResult(jsonResult, callback);
        JSONObject object = jsonResult.optJSONObject("data");
        if(isSuccess && object!=null) {
            LogHelper.i(TAG, "requestServerForShareContent onSocialSuccess object=" + object.toString());

            String title = object.optString("TITLE");
            String url = object.optString("LINK");
            String imageUrl =  object.optString("THUMB");
            String desc = object.optString("DESCRIPTION");
            // The token is stored in the bundle so it travels with it to requestReward.
            awardBundle.putString("token", object.optString("TOKEN"));

            shareToTwitter(activity, title, desc, imageUrl, url, awardBundle, shareResult);
        }
    }

    private void shareToTwitter(final Activity context, String title, String desc, String imageUrl, String url,final Bundle bundle, final ShareResultListener listener){
        ShareContent shareContent = new ShareContent();
        shareContent.title = title;
        shareContent.description = desc;
        shareContent.imageUrl = imageUrl;
        shareContent.link = url;

        // socialApi is replaced on every share, so it refers to the most recent one.
        socialApi = new SocialApi();
        socialApi.with(PlatformInfo.Platform.TWITTER).share(context, shareContent, new SocialCallback<Bundle>() {
            @Override
            public void onFailure(int code, String msg) {
                LogHelper.w(TAG, "requestTwitterShare onFailed code = " + code + " msg = " + msg);
                listener.onFinished(code, msg);
            }

            @Override
            public void onCancel() {
                LogHelper.w(TAG, "requestTwitterShare onCancel");
                // A user cancel is reported as code -1 with message "cancel".
                listener.onFinished(-1, "cancel");
            }

            @Override
            public void onError(int code, String msg, Map<String, Object> map) {
                LogHelper.w(TAG, "requestTwitterShare onError code = " + code + " msg = " + msg);
                listener.onFinished(code, msg);
            }

            @Override
            public void onSuccess(Bundle result) {
                // The post id from the Twitter result is passed on to the server for verification.
                String postId = result.getString("postId");
                requestReward(context, postId, bundle, listener);
            }
        });
    }

    private void requestReward(final Activity activity, String postId, final Bundle args, final ShareResultListener shareResult) {
        // 从服务器获取奖励，验证发送推文的结果
        String requestUrl = socialAppHost + "ingame/get_twitter_reward";

        RequestEntity tempParams = RequestEntity.obtain(args);
        // The timestamp is recomputed at reward time from the offset stored when the share
        // started.
        long timestamp_seconds = System.currentTimeMillis()/1000 + args.getLong("difference");
        tempParams.put("timestamp", String.valueOf(timestamp_seconds));
        String sign = sign(tempParams, secretKey);
        tempParams.put("sign", sign);

        // postId is added after the signature is computed, and only when it is non-empty.
        if(!StringUtils.isEmpty(postId)){
            tempParams.put("postId", postId);
        }

        NetManager.getInstance().post(activity, requestUrl, tempParams, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject jsonResult) {
                String msg = jsonResult.optString("msg");
                int result = jsonResult.optInt("result");
                // Only result 1 counts as success. Any other value, including 0 from a missing
                // field, is reported as 0 with the server's message.
                if(result == 1){
                    shareResult.onFinished(1, msg);
                }else{
                    shareResult.onFinished(0, msg);
                }
            }

            @Override
            public void callbackError(String errMsg) {
               shareResult.onFinished(0, errMsg);
            }
        });
    }

}
