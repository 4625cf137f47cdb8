/*
 * Shares to Facebook through the base class's award flow. The award endpoint is built from a host
 * and secret key that init copies out of the meta info Bundle.
 */
package com.lanrato.riversdk.core.facebook.share;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.core.share.BaseShareManager;
import com.lanrato.riversdk.core.share.ShareAwardInfo;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;

/**
 * Share to Facebook with an award from the Facebook social app host.
 */
public class FacebookShareManager extends BaseShareManager {

    /**
     * The package shareWithAward is asked to target.
     */
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private static final FacebookShareManager instance = new FacebookShareManager();

    private String socialAppHost;
    private String secretKey;

    public static FacebookShareManager getInstance() {
        return instance;
    }

    /**
     * Replaces both values on each call; a missing key leaves the field null.
     */
    public void setConfig(Bundle config) {
        socialAppHost = config.getString("FBSOCIAL_APP_HOST");
        secretKey = config.getString("SECRETKEY");
    }

    @Override
    public void init(Activity activity, Bundle metaInfo) {
        setConfig(metaInfo);
    }

    @Override
    public void share(Activity activity, ShareAwardInfo shareAward, String picturePath, ShareResultListener listener) {
        shareWithAward(activity, shareAward, picturePath, listener, FACEBOOK_PACKAGE,
                socialAppHost + "ingame/get_facebook_reward", secretKey);
    }
}
