/*
 * Shows a "welcome back" banner that slides in at the top of a full-screen dialog, waits delayTime
 * milliseconds on a worker thread, then slides out and dismisses itself. show(userName) starts
 * both the slide-in and HideTask. The task sleeps, then posts hide to the main thread, and the
 * dialog is dismissed and OnFinishedListener notified only when the slide-out animation ends.
 * Touches pass through to the activity and back presses are ignored. The dim amount can come from
 * config, and display cutouts are handled from API 28 on.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.DisPlayUtil;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.view.BaseDialog;

public class WelcomeDialog extends BaseDialog {

    public static final String TAG = "WelcomeDialog";

    private RelativeLayout rootLayout;
    private TextView welcomeText;

    private Activity activity;
    /**
     * A single instance is reused by every show call. It reads delayTime when it runs, not when it
     * is created.
     */
    private HideTask hideTask;
    /**
     * Wait in milliseconds between starting the slide-in and starting the slide-out. The default
     * is 3000.
     */
    private int delayTime = 3000;

    private OnFinishedListener listener;

    public interface OnFinishedListener {

        /**
         * 隐藏动画结束,此时窗体已经移除
         */
        void onFinished();
    }

    public WelcomeDialog(Activity activity) {
        this(activity, null);
    }

    /**
     * hideTask is created last, so a show call on a constructed dialog always finds it non-null.
     */
    public WelcomeDialog(Activity activity, OnFinishedListener listener) {
        super(activity, ResourceUtils.getStyleId(activity, "g1_welcome_dialog_style"));
        this.activity = activity;
        this.listener = listener;
        applyDimFromConfig();
        initView();
        fullScreen();
        setupWindowInsets();
        hideTask = new HideTask();
    }

    /**
     * When a cutout is reported, the window becomes full-size and centered. In portrait, the decor
     * view gets top padding equal to the safe inset, so an 80 px inset gives 80 px of padding and
     * keeps the banner below the cutout. Landscape gets no padding change.
     */
    private void setupWindowInsets() {
        // 刘海屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Window window = getWindow();
            window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (insets != null) {
                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout != null) {
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.gravity = Gravity.CENTER;
                            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                            // 竖屏时只保留顶部安全区域的内边距
                            if (DisPlayUtil.isScreenPortrait(activity)) {
                                window.getDecorView().setPadding(0, displayCutout.getSafeInsetTop(), 0, 0);
                            }
                            window.setAttributes(attributes);
                        }
                    }

                    // Marks the system window insets as consumed, so they are not applied again
                    // further down the view tree.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }

    /**
     * The top-centered gravity set here is replaced by full-size CENTER whenever the cutout
     * listener sees a cutout.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        //绑定布局
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "g1_sdk_layout_welcome"), null);
        setContentView(view);

        rootLayout = view.findViewById(ResourceUtils.getResourceId(activity, "rl_welcome"));
        welcomeText = view.findViewById(ResourceUtils.getResourceId(activity, "tv_welcome"));

        setCanceledOnTouchOutside(false);

        //初始化 参数
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);
    }

    // 从配置读取背景遮罩透明度
    private void applyDimFromConfig() {
        String alphaStr = GameConfigManager.getInstance().getSDKConfig().getStringData("RiverSDK.WelcomeDialogAlpha");
        if (!TextUtils.isEmpty(alphaStr)) {
            try {
                float alphaVal = Float.parseFloat(alphaStr);
                if (alphaVal >= 0f && alphaVal <= 1f) {
                    getWindow().setDimAmount(alphaVal);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards touches the dialog does not consume to the activity, so the screen behind keeps
     * receiving input while the banner shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return activity.dispatchTouchEvent(event);
    }

    /**
     * Left empty so back presses cannot close the banner; only the hide path dismisses it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Does nothing for an empty name or a dead activity. The name is appended to the localized
     * prefix with no separator, so "player1" yields the prefix immediately followed by "player1".
     * Each call queues another HideTask run.
     */
    public void show(String userName) {
        if (StringUtils.isNotEmpty(userName) && ActivityUtils.isActivityAlive(activity)) {
            show();

            String message = ResourceUtils.getString(activity, "g1_sdk_welcome_back") + userName;
            welcomeText.setText(message);

            if (rootLayout != null) {
                animateSlide(true);
            }
            if (hideTask != null) {
                TaskExecutor.getInstance().runOnWorkerThread(hideTask);
            }
        }
    }

    /**
     * RELATIVE_TO_PARENT y values move the banner one parent height: from -1.0 to 0 when showing,
     * and from 0 to -1.0 when hiding, over 500 ms. Fill-after keeps it at the end position, so
     * after sliding out it stays off-screen until dismissed.
     */
    private void animateSlide(boolean show) {
        TranslateAnimation animation;
        if (!show) {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        } else {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        }
        animation.setFillAfter(true);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the slide-out finishes the dialog. It is dismissed before the listener
                // runs, which matches the interface's promise that the window is already gone.
                if (!show) {
                    ActivityUtils.dismissDialog(WelcomeDialog.this);
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        });
        rootLayout.startAnimation(animation);
    }

    /**
     * Overrides Dialog.hide so that hiding animates and then dismisses rather than just hiding the
     * window. With no rootLayout, nothing happens.
     */
    @Override
    public void hide() {
        if (rootLayout != null) {
            animateSlide(false);
        }
    }

    private void scheduleHide() {
        // The animation must start on the UI thread, while HideTask runs on a worker, so the call
        // is posted to the main thread.
        TaskExecutor.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    /**
     * Milliseconds. It is read when HideTask runs, so it must be set before show to affect that
     * banner.
     */
    public void setTime(int delayTime) {
        this.delayTime = delayTime;
    }

    private class HideTask implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(delayTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            scheduleHide();
        }
    }

}
