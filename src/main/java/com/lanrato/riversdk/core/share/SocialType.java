/*
 * The social targets ShareAction can pick a share manager for.
 */
package com.lanrato.riversdk.core.share;

public enum SocialType {
    FACEBOOK_TYPE, KAKAO_TYPE, TWITTER_TYPE
}
