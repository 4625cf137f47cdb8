/*
 * Listens to layout passes of one view group and passes on only those that change its width or
 * height. Call setListener, then start. dispose unregisters the watcher and drops the listener, so
 * later layouts report nothing.
 */
package com.lanrato.riversdk.core.floatview.watcher;

import android.view.View;
import android.view.ViewGroup;

import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Reports size changes of a view group (e.g. the activity content after rotation or a window
 * resize) to its listener.
 */
public class ViewWatcher implements View.OnLayoutChangeListener {

    private static final String TAG = "ViewWatcher";

    private ViewGroup mWatchedView;
    private ViewSizeListener mListener;

    public ViewWatcher(ViewGroup watchedView) {
        this.mWatchedView = watchedView;
    }

    public void setListener(ViewSizeListener listener) {
        this.mListener = listener;
    }

    public void start() {
        mWatchedView.addOnLayoutChangeListener(this);
    }

    public void dispose() {
        mWatchedView.removeOnLayoutChangeListener(this);
        mListener = null;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        // A pass that only moves the view keeps its size and is ignored. The first layout, whose
        // old bounds are all zero, reports any nonzero size. A rotation from 1080x1920 to
        // 1920x1080 reports the new pair.
        if (mListener != null && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
            LogHelper.d(TAG, "onViewSizeChanged width=" + width + " height=" + height);
            mListener.onViewSizeChanged(v, width, height);
        }
    }
}
