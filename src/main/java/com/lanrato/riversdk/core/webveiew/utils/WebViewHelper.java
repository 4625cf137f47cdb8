package com.lanrato.riversdk.core.webveiew.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.lanrato.riversdk.common.log.LogHelper;

/**
 * A full-screen window is not resized for the soft keyboard, so inputs in the lower part of a page
 * would stay hidden under it. setup makes the content follow the visible part of the window.
 */
public class WebViewHelper {

    public static final String TAG = "WebViewHelper";

    public static void setup(Activity activity) {
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        LogHelper.d(TAG, "setup resize the content with the keyboard");
        final Rect frame = new Rect();
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                child.getWindowVisibleDisplayFrame(frame);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (frame.height() > 0 && params.height != frame.height()) {
                    params.height = frame.height();
                    child.requestLayout();
                }
            }
        });
    }
}
