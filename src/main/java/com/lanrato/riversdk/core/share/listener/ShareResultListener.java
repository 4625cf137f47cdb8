/*
 * Receives a share's result code and message; ShareAction forwards both unchanged.
 */
package com.lanrato.riversdk.core.share.listener;

public interface ShareResultListener {

    void onFinished(int resultCode, String msg);
}
