/*
 * ShareAction for the global build. It limits share awards to three social types and sends award
 * requests to the host from GlobalConfig.
 */
package com.lanrato.riversdk.global.share;

import android.app.Activity;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.share.ShareAction;
import com.lanrato.riversdk.core.share.SocialType;
import com.lanrato.riversdk.global.config.GlobalConfig;

public class GlobalShareAction extends ShareAction {

    public GlobalShareAction(Activity mActivity,SocialType mType, SDKCallback mCallback) {
        super(mActivity, mType, mCallback);
    }

    @Override
    protected boolean isSupportShareAward(SocialType type) {
        // Every other social type reports that no share award is supported.
        return type == SocialType.FACEBOOK_TYPE || type == SocialType.KAKAO_TYPE || type == SocialType.TWITTER_TYPE;
    }

    @Override
    protected String getAwardHost() {
        return GlobalConfig.getAwardHost();
    }

    @Override
    public String getSecretKey() {
        return "YOUR_SHARE_SECRET_KEY";
    }
}
