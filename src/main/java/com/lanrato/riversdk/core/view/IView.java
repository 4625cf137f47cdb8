/*
 * FrameLayout base for SDK screens that keeps the owning activity and gives subclasses default
 * hooks: back presses are logged, clicks are reported to RiverDataMonitor, and the TextWatcher
 * methods do nothing, so a subclass overrides only what it uses. A subclass that overrides onClick
 * must call super to keep the click report.
 */
package com.lanrato.riversdk.core.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.activity.LifecycleListener;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

/**
 * A screen or part of a screen the SDK shows inside its activities; the activity hands its
 * lifecycle on to it.
 */
public abstract class IView extends FrameLayout implements LifecycleListener, View.OnClickListener, TextWatcher {
    private static final String TAG = "IView";

    protected Activity mActivity;

    public IView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public IView(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is ignored here; subclasses that need it must read it themselves.
        this(activity);
    }

    public IView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the view is inflated with a Context that is not an Activity, mActivity stays null
        // and getActivity returns null.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void onBackPressed() {
        LogHelper.d(TAG, "onBackPressed " + getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        RiverDataMonitor.getInstance().trackViewClick(this, v);
    }

    protected void setEditTextPwdInputType(EditText editText) {
        // The input type sets the password variation; the transformation method masks the
        // characters shown.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
