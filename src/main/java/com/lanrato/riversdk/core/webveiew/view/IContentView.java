package com.lanrato.riversdk.core.webveiew.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.lanrato.riversdk.core.webveiew.model.WebviewOptions;

/**
 * The view WebViewActivity shows; the activity hands its lifecycle to it.
 */
public abstract class IContentView extends FrameLayout {

    protected Activity mActivity;

    public IContentView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /** Loads the page; not called when the page was preloaded. */
    public abstract void onCreate(Activity activity);

    /** Never null. */
    public abstract WebviewOptions getWebviewOptions();

    public abstract void onBackPressed();

    public void onNewIntent(Intent intent) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
