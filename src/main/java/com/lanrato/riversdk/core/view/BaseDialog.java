/*
 * Dialog base whose two constructors both drop the title bar and clear the window background,
 * which leaves the look to the content view; show also logs the optional tag and reports the
 * dialog to RiverDataMonitor.
 */
package com.lanrato.riversdk.core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.util.WindowUtils;

/**
 * The SDK's dialogs: no title, their own layout over a transparent window, shows reported to the
 * monitor.
 */
public class BaseDialog extends Dialog {
    private String tag;

    public BaseDialog(Context context) {
        super(context);
        init();
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init() {
        // requestWindowFeature must run before any content is set, so it is done in the
        // constructor, ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * How dark the screen behind the dialog gets, 0 to 1.
     */
    public void setBackgroundAlpha(float alpha) {
        // The dim amount has an effect only once this flag is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(alpha);
    }

    public void fullScreen() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowUtils.setFullScreen(getWindow());
    }

    public BaseDialog setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Logging and tracking run after super.show, so a show that throws is never reported.
        LogHelper.d("BaseDialog", "show " + getClass().getSimpleName() + " tag=" + tag);
        RiverDataMonitor.getInstance().trackUIShow(this);
    }
}
