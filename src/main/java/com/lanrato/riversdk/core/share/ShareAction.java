/*
 * Runs one image share with an award. If the subclass allows the type, it packs the award host and
 * secret key into a Bundle, picks the share manager singleton for that type, initialises it and
 * starts the share. The manager's result, or the refusal, reaches the SDKCallback through finish.
 * Subclasses supply the support check, the host and the key.
 */
package com.lanrato.riversdk.core.share;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.facebook.share.FacebookShareManager;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;
import com.lanrato.riversdk.core.social.SocialShareManager;
import com.lanrato.riversdk.core.twitter.TwitterShareManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One share to a social type, its award asked from the award host; the result goes to the game's
 * callback as (code, {msg}).
 */
public abstract class ShareAction {

    protected final Activity activity;
    protected final SocialType type;
    protected final SDKCallback callback;

    public ShareAction(Activity activity, SocialType type, SDKCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    /**
     * When this returns false for the type, shareImageWithAward reports code 0 with a message and
     * touches no manager.
     */
    protected abstract boolean isSupportShareAward(SocialType type);

    protected abstract String getAwardHost();

    public abstract String getSecretKey();

    public void shareImageWithAward(ShareAwardInfo shareInfo, String imagePath) {
        if (!isSupportShareAward(type)) {
            finish(0, "share award not supported: " + type);
            return;
        }
        Bundle config = new Bundle();
        // SocialShareManager.setConfig reads SOCIAL_APP_HOST and SECRETKEY; the same host is also
        // stored under FBSOCIAL_APP_HOST.
        config.putString("SOCIAL_APP_HOST", getAwardHost());
        config.putString("FBSOCIAL_APP_HOST", getAwardHost());
        config.putString("SECRETKEY", getSecretKey());
        BaseShareManager manager;
        // FACEBOOK_TYPE and KAKAO_TYPE get their own managers; TWITTER_TYPE and any other value
        // fall through to the Twitter manager.
        if (type == SocialType.FACEBOOK_TYPE) {
            manager = FacebookShareManager.getInstance();
        } else if (type == SocialType.KAKAO_TYPE) {
            manager = SocialShareManager.getInstance();
        } else {
            manager = TwitterShareManager.getInstance();
        }
        // init runs before every share, so the singleton manager shares with this action's host
        // and key.
        manager.init(activity, config);
        manager.share(activity, shareInfo, imagePath, new ShareResultListener() {
            @Override
            public void onFinished(int resultCode, String msg) {
                finish(resultCode, msg);
            }
        });
    }

    private void finish(int code, String msg) {
        Map<String, String> result = new HashMap<>();
        result.put("msg", msg);
        callback.onResult(code, result);
    }
}
