/*
 * Callback for ViewWatcher, receiving the watched view and its new width and height.
 */
package com.lanrato.riversdk.core.floatview.watcher;

import android.view.View;

public interface ViewSizeListener {

    void onViewSizeChanged(View listenerView, int width, int height);
}
