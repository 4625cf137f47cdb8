/*
 * Preloads every floating-button image URL into Glide's disk cache. Empty URLs are skipped. A
 * shared counter, set on the main thread, is counted down by each load's success or failure
 * callback. When it reaches zero the listener is notified, and isSuccess tells whether every load
 * succeeded.
 */
package com.lanrato.riversdk.core.floatview.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.model.MenuFunctionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the floating button's images (button icon, helper background, menu icons) into Glide's
 * disk cache, so they show at once when the button and the helper screen load them.
 */
public class FunctionResourceDownloader {

    private static final String TAG = "FunctionResourceDownloader";

    private static volatile FunctionResourceDownloader instance;

    /**
     * Both fields belong to the instance, not to one download call, and are reset when a call's
     * posted runnable starts.
     */
    private boolean mSuccessFlag;
    private int mRemaining;

    public interface DownloadListener {
        void onFinished();
    }

    public static FunctionResourceDownloader getInstance() {
        if (instance == null) {
            synchronized (FunctionResourceDownloader.class) {
                if (instance == null) {
                    instance = new FunctionResourceDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * onFinished runs on the main thread once every image has loaded or failed; isSuccess then
     * tells whether all of them loaded.
     */
    public void download(final Context context, FunctionInfo info, final DownloadListener listener) {
        // Example: an icon, a background and two menu icons give four URLs; a null function list
        // adds only the first two.
        final List<String> urls = new ArrayList<>();
        addUrl(urls, info.getSdk_icon());
        addUrl(urls, info.getSdk_bg_url());
        if (info.getFunction_lists() != null) {
            for (MenuFunctionInfo menu : info.getFunction_lists()) {
                addUrl(urls, menu.getFUNCTION_ICON());
            }
        }
        // The counter and flag are set up inside the posted runnable, so isSuccess is only
        // meaningful once onFinished has run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSuccessFlag = true;
                mRemaining = urls.size();
                // With no URLs, the loop below does nothing, so the listener would never hear back
                // without this immediate call.
                if (mRemaining == 0) {
                    listener.onFinished();
                }
                for (final String url : urls) {
                    Glide.with(context).load(url).downloadOnly(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                            finishOne();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            LogHelper.w(TAG, "download failed url=" + url);
                            // One failure marks the whole batch; with four URLs and one failing,
                            // onFinished still fires after the fourth callback and isSuccess
                            // returns false.
                            mSuccessFlag = false;
                            finishOne();
                        }

                        private void finishOne() {
                            // Pre-decrement: with four URLs the fourth finished load takes the
                            // counter from 1 to 0 and triggers onFinished exactly once.
                            if (--mRemaining == 0) {
                                listener.onFinished();
                            }
                        }
                    });
                }
            }
        });
    }

    private void addUrl(List<String> urls, String url) {
        if (!TextUtils.isEmpty(url)) {
            urls.add(url);
        }
    }

    public boolean isSuccess() {
        return mSuccessFlag;
    }
}
