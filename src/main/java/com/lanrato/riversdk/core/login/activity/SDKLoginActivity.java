/*
 * Hosts a login screen that is named only by class. onCreate builds the screen by reflection,
 * passing this activity to its constructor, makes it the content view, and from then on forwards
 * each lifecycle step, activity result and back press to it. If the result is not an IView, the
 * activity finishes at once, and the null view makes each later forward a no-op.
 */
package com.lanrato.riversdk.core.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.ComponentFactory;
import com.lanrato.riversdk.core.activity.BaseActivity;
import com.lanrato.riversdk.core.view.IView;

/**
 * Hosts the login screens: shows the IView named by the IVIEW_CLASS_PATH extra and passes the
 * lifecycle, results and back presses on to it.
 */
public class SDKLoginActivity extends BaseActivity {

    private static final String TAG = "SDKLoginActivity";

    private IView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String viewClassPath = getIntent().getStringExtra("IVIEW_CLASS_PATH");
        // The named class needs a constructor taking an Activity; anything other than an IView
        // coming back, including null, ends the activity below.
        Object view = ComponentFactory.createInstanceWithArgs(viewClassPath,
                new Class<?>[]{Activity.class}, new Object[]{this});
        if (!(view instanceof IView)) {
            LogHelper.e(TAG, "no login view for " + viewClassPath);
            finish();
            return;
        }
        contentView = (IView) view;
        // setContentView accepts it, so the IView is also a View.
        setContentView(contentView);
        contentView.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (contentView != null) {
            contentView.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contentView != null) {
            contentView.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentView != null) {
            contentView.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (contentView != null) {
            contentView.onStop(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (contentView != null) {
            contentView.onRestart(this);
        }
    }

    @Override
    protected void onDestroy() {
        // As in every lifecycle method here, super runs before the forward, so the view sees each
        // step after the activity has handled it.
        super.onDestroy();
        if (contentView != null) {
            contentView.onDestroy(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contentView != null) {
            contentView.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called while a view exists, so the view alone decides whether back leaves
        // the screen.
        if (contentView != null) {
            contentView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
