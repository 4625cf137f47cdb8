/*
 * Builds the notification-permission dialog. initView supplies the views, and a Params callback
 * then fills in the texts. Taps are then routed to confirm or cancel.
 */
package com.lanrato.riversdk.core.firebase.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.view.BaseDialog;

/**
 * Asks the player to allow notifications. Subclasses inflate the layout in initView and fill the
 * view fields; the texts then come from the Params handed in.
 */
public abstract class NoticePermissionDialog extends BaseDialog implements View.OnClickListener {

    public interface NoticePermissionCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Texts of the dialog and what its buttons do; callback is read when a button is tapped.
     */
    public static class Params implements NoticePermissionCallback {
        public String title;
        public String content;
        public String buttonText;
        public Drawable buttonBackground;
        public DialogCallback callback;

        @Override
        public void onConfirm() {
            if (callback != null) {
                callback.onConfirm();
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    protected Context context;
    protected TextView contentText;
    protected TextView titleText;
    protected Button commitButton;
    protected ImageView closeButton;
    protected ImageView noticeIcon;

    private final NoticePermissionCallback callback;

    /**
     * initView runs before the texts are set, so it must assign titleText, contentText and
     * commitButton or the Params branch fails. A callback that isn't Params keeps whatever texts
     * the layout itself has.
     */
    public NoticePermissionDialog(Context context, NoticePermissionCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        initView();
        if (callback instanceof Params) {
            Params params = (Params) callback;
            titleText.setText(params.title);
            contentText.setText(params.content);
            commitButton.setText(params.buttonText);
            // Without a drawable, the button keeps its layout background.
            if (params.buttonBackground != null) {
                commitButton.setBackground(params.buttonBackground);
            }
        }
    }

    protected abstract void initView();

    /**
     * The dialog is dismissed before the callback runs, so a callback may open another dialog. Any
     * view other than commitButton, such as the close button, counts as cancel.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (v == commitButton) {
            callback.onConfirm();
        } else {
            callback.onCancel();
        }
    }
}
