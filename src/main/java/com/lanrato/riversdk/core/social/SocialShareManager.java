/*
 * Singleton share manager that takes its award host and secret key from the Bundle given to init.
 * It hands each share to the base class's shareWithAward with the KakaoTalk package and a reward
 * URL built from that host. Activity results and release go straight to SocialApi's static state.
 */
package com.lanrato.riversdk.core.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.core.share.BaseShareManager;
import com.lanrato.riversdk.core.share.ShareAwardInfo;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;
import com.lanrato.riversdk.core.social.api.SocialApi;

/**
 * Share to KakaoTalk with an award from the social app host; it also receives the social apps'
 * answers (onActivityResult) for every share.
 */
public class SocialShareManager extends BaseShareManager {

    public static final String KAKAO_PACKAGE = "com.kakao.talk";

    private static final SocialShareManager instance = new SocialShareManager();

    private String socialAppHost;
    private String secretKey;

    public static SocialShareManager getInstance() {
        return instance;
    }

    public void setConfig(Bundle config) {
        socialAppHost = config.getString("SOCIAL_APP_HOST");
        secretKey = config.getString("SECRETKEY");
    }

    @Override
    public void init(Activity activity, Bundle metaInfo) {
        setConfig(metaInfo);
    }

    @Override
    public void share(Activity activity, ShareAwardInfo shareAward, String picturePath, ShareResultListener listener) {
        // The path is appended with no separator, so the host must end with a slash: host "h/"
        // gives "h/ingame/get_kakao_reward". Before init the host is null, and the URL then starts
        // with the text "null".
        shareWithAward(activity, shareAward, picturePath, listener, KAKAO_PACKAGE,
                socialAppHost + "ingame/get_kakao_reward", secretKey);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // SocialApi ignores results that carry another request code, so every result can be
        // forwarded here; its boolean answer is dropped.
        SocialApi.onActivityResult(requestCode, resultCode, data);
    }

    public void release(Context context) {
        SocialApi.release();
        awardInfo = null;
    }
}
