/*
 * Builds a non-cancelable prompt dialog from DialogParams: the constructor inflates a layout by
 * resource name and caps the message height. It then styles the title, the content and up to two
 * buttons from whichever param objects are present, loading background images with Glide when a
 * URL is given. The button params stay in fields so that onClick, after reporting the click to
 * RiverDataMonitor, can hand the matching BtnParams to handleButtonAction, which closes the dialog
 * and then runs its action. Link actions go to an OpenLinkListener when one was set through
 * setOpenLinkAction, otherwise straight to WebViewUtil.
 */
package com.lanrato.riversdk.core.customdialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lanrato.riversdk.common.utils.DisPlayUtil;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.customdialog.model.BtnParams;
import com.lanrato.riversdk.core.customdialog.model.ContentParams;
import com.lanrato.riversdk.core.customdialog.model.DialogParams;
import com.lanrato.riversdk.core.customdialog.model.TitleParams;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.BaseDialog;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;

public class CustomDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "CustomDialog";
    /**
     * Kept for the Glide requests and for handleButtonAction, which passes it on to the link
     * handlers.
     */
    private Activity hostActivity;

    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;
    private RelativeLayout contentContainer;

    private View dialogView;

    private ImageView titleBgView;
    private ImageView contentBgView;

    /**
     * Filled in initView and read on every click; each stays null when its params are absent, and
     * a null here makes that button only close the dialog.
     */
    private BtnParams confirmParams;
    private BtnParams cancelParams;

    /**
     * Null unless setOpenLinkAction was called; it is read at click time, so setting it after
     * construction but before a click still takes effect.
     */
    private OpenLinkListener openLinkListener;

    public CustomDialog(Activity activity, DialogParams dialogParams) {
        super(activity);
        this.hostActivity = activity;
        setBackgroundAlpha(0.4f);
        // All styling happens here in the constructor, so the params are fully applied before show
        // is called.
        initView(activity, dialogParams);
    }

    private void initView(Activity activity, DialogParams dialogParams) {

        dialogView = LayoutInflater.from(activity)
                .inflate(ResourceUtils.getLayoutId(activity, "r1_sdk_custom_dialog_layout"), null);
        setContentView(dialogView);

        // With cancel disabled, back presses and outside touches leave the dialog open; in this
        // class only a button click dismisses it.
        setCancelable(false);

        titleView = dialogView.findViewById(ResourceUtils.getResourceId(activity, "tv_title"));
        contentView = dialogView.findViewById(ResourceUtils.getResourceId(activity, "tv_content"));
        confirmButton = dialogView.findViewById(ResourceUtils.getResourceId(activity, "btn_confirm"));
        cancelButton = dialogView.findViewById(ResourceUtils.getResourceId(activity, "btn_cancel"));
        contentContainer = dialogView.findViewById(ResourceUtils.getResourceId(activity, "rl_content_container"));

        titleBgView = dialogView.findViewById(ResourceUtils.getResourceId(activity, "iv_title_bg"));
        contentBgView = dialogView.findViewById(ResourceUtils.getResourceId(activity, "iv_content_bg"));


        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Text beyond the max height scrolls inside the TextView, and the non-fading scrollbar
        // stays visible as a hint that more text exists.
        contentView.setMovementMethod(new ScrollingMovementMethod());

        contentView.setScrollbarFadingEnabled(false);

        // The cap is half the device height in portrait, or half the device width otherwise; for
        // example, a portrait value of 1920 gives a maximum of 960 px, beyond which the text
        // scrolls.
        int deviceHeight;
        if (DisPlayUtil.isScreenPortrait(activity)) {
            deviceHeight = DisPlayUtil.getDeviceHeight(activity);
        }else{
            deviceHeight = DisPlayUtil.getDeviceWidth(activity);
        }

        contentView.setMaxHeight(deviceHeight / 2);
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run once, on the first draw after layout,
                // which is when getLineCount reflects the real wrapped text; single-line messages
                // are centred, longer ones keep the layout's gravity.
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (contentView.getLineCount() < 2) {
                    contentView.setGravity(Gravity.CENTER);
                }
                return true;
            }
        });
        if(dialogParams != null) {
            // Color.parseColor throws on a malformed string, and the catch keeps the dialog
            // usable, but steps after the failing one are skipped: a bad title colour leaves the
            // content and buttons unstyled. The button params are stored before any styling, so
            // clicks still run their actions.
            try {
                TitleParams titleParams = dialogParams.getTitleParams();
                ContentParams contentParams = dialogParams.getContentParams();
                confirmParams = dialogParams.getConfirmBtnParams();
                cancelParams = dialogParams.getCancelBtnParams();

                if(titleParams != null) {
                    applyTitle(titleParams);
                }

                if (contentParams != null) {
                    applyContent(contentParams);
                }

                if (confirmParams != null) {
                    applyConfirmButton(confirmParams);
                }

                if (cancelParams != null) {
                    applyCancelButton(cancelParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A background URL takes precedence over a background colour. With a URL, the dialog root and
     * the title are made transparent so the image loaded into titleBgView shows through, and a
     * failed load falls back to r1_custom_dialog_color.
     */
    private void applyTitle(TitleParams titleParams){
        titleView.setText(titleParams.getText());
        if (!TextUtils.isEmpty(titleParams.getTextColor())) {
            titleView.setTextColor(Color.parseColor(titleParams.getTextColor()));
        }

        if (!TextUtils.isEmpty(titleParams.getBgUrl())) {
            dialogView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            int placeholderBgColor = ResourceUtils.getColor(hostActivity, "r1_custom_dialog_color");
            Glide.with(hostActivity)
                    .load(titleParams.getBgUrl())
                    .error(new ColorDrawable(placeholderBgColor))
                    .into(titleBgView);
        } else if (!TextUtils.isEmpty(titleParams.getBgColor())) {
            titleView.setBackgroundColor(Color.parseColor(titleParams.getBgColor()));
        }
    }

    private void applyContent(final ContentParams contentParams){
        contentView.setText(contentParams.getText());
        if (!TextUtils.isEmpty(contentParams.getTextColor())) {
            contentView.setTextColor(Color.parseColor(contentParams.getTextColor()));
        }

        if (!TextUtils.isEmpty(contentParams.getBgUrl())) {

            // Posting defers the sizing until after layout, when contentContainer has measured
            // width and height; read earlier, both would be 0 and the background would collapse.
            // The image is then center-cropped to fill the container, with white shown if the load
            // fails.
            this.contentBgView.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentBgView.getLayoutParams();
                    layoutParams.width = contentContainer.getWidth();
                    layoutParams.height = contentContainer.getHeight();
                    contentBgView.setLayoutParams(layoutParams);

                    Glide.with(hostActivity)
                            .load(contentParams.getBgUrl())
                            .centerCrop()
                            .error(new ColorDrawable(Color.WHITE))
                            .into(contentBgView);
                }
            });

        }else if (!TextUtils.isEmpty(contentParams.getBgColor())) {
            contentContainer.setBackgroundColor(Color.parseColor(contentParams.getBgColor()));
        }
    }

    private void applyConfirmButton(BtnParams confirmParams){
        confirmButton.setText(confirmParams.getText());
        if (!TextUtils.isEmpty(confirmParams.getTextColor())) {
            confirmButton.setTextColor(Color.parseColor(confirmParams.getTextColor()));
        }

        if (!TextUtils.isEmpty(confirmParams.getBgUrl())) {
            int placeholderBgColor = ResourceUtils.getColor(hostActivity, "r1_custom_dialog_confirm_color");
            // The loaded drawable becomes the whole button background through a SimpleTarget,
            // rather than filling an ImageView.
            Glide.with(hostActivity)
                    .load(confirmParams.getBgUrl())
                    .error(new ColorDrawable(placeholderBgColor))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            confirmButton.setBackground(resource);
                        }
                    });
        } else if (!TextUtils.isEmpty(confirmParams.getBgColor())) {
            confirmButton.setBackgroundColor(Color.parseColor(confirmParams.getBgColor()));
        }
    }

    private void applyCancelButton(BtnParams cancelParams){
        // The cancel button is made visible only here, so it appears only when cancel params are
        // given; otherwise its visibility is whatever the layout sets.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(cancelParams.getText());
        if (!TextUtils.isEmpty(cancelParams.getTextColor())) {
            cancelButton.setTextColor(Color.parseColor(cancelParams.getTextColor()));
        }

        if (!TextUtils.isEmpty(cancelParams.getBgUrl())) {
            // Uses the same fallback colour as the title, not the confirm colour.
            int placeholderBgColor = ResourceUtils.getColor(hostActivity, "r1_custom_dialog_color");
            Glide.with(hostActivity)
                    .load(cancelParams.getBgUrl())
                    .error(new ColorDrawable(placeholderBgColor))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            cancelButton.setBackground(resource);
                        }
                    });
        } else if (!TextUtils.isEmpty(cancelParams.getBgColor())) {
            cancelButton.setBackgroundColor(Color.parseColor(cancelParams.getBgColor()));
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Returns this so the call can be chained between the constructor and show, as
     * CustomDialogManager does.
     */
    public CustomDialog setOpenLinkAction(OpenLinkListener openLinkListener){
        this.openLinkListener = openLinkListener;
        return this;
    }

    public interface OpenLinkListener{
        /**
         * isOpenInBrower is false for the openWebview action and true for openBrowser; link is the
         * button's link and may be null.
         */
        void openLink(Activity activity, String link, boolean isOpenInBrower);
    }

    /**
     * The action string is matched case-sensitively. Null params, a null action and any unknown
     * value only close the dialog.
     */
    private void handleButtonAction(Activity activity, BtnParams btnParams){
        String action = btnParams == null ? null : btnParams.getAction();
        String url = btnParams == null ? null : btnParams.getLink();

        // Because dismiss runs first, exit and link actions all start with the dialog already
        // closed.
        dismiss();

        //根据action, 处理按钮事件行为
        if(action == null) {
            return;
        }

        switch (action) {
            case "openWebview": // h5的处理方式
                if(openLinkListener != null){
                    openLinkListener.openLink(activity, url, false);
                }else{
                    WebViewUtil.openWebView(activity, url);
                }

                break;
            case "openBrowser": // 外部浏览器的处理方式
                if (openLinkListener != null) {
                    openLinkListener.openLink(activity, url, true);
                } else {
                    WebViewUtil.openBrowser(activity, url);
                }
                break;
            case "exit": // 关闭游戏的处理方式
                // The exit runs on TaskExecutor after a one-second pause; System.exit sits in
                // finally, so the process ends even if the sleep is interrupted.
                TaskExecutor.getInstance().post(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        System.exit(0);
                    }
                });
                break;
            case "close": // 关闭弹窗的处理方式
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The click is tracked before dispatch, so it is recorded whatever action follows.
        RiverDataMonitor.getInstance().trackViewClick(this, v);

        // Views other than the two buttons are only tracked, never acted on.
        if (v.equals(confirmButton)) {
            handleButtonAction(hostActivity, confirmParams);
        } else if (v.equals(cancelButton)) {
            handleButtonAction(hostActivity, cancelParams);
        }
    }

}
