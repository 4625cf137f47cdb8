/*
 * Callback that reports whether the user accepted or refused the privacy terms.
 */
package com.lanrato.riversdk.global.consent;

/**
 * 隐私监听
 */
public interface PrivacyListener {

    void onAcceptPrivacy();

    void onRefusePrivacy();
}
