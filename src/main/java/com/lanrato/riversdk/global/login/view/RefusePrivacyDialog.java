/*
 * Small modal dialog over a dimmed background, with a cancel button and a confirm button. Each
 * click is tracked and then forwarded to the DialogCallback. Each button calls its callback method
 * first and dismisses afterwards, so the callback runs while the dialog is still showing.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.BaseDialog;

public class RefusePrivacyDialog extends BaseDialog implements View.OnClickListener{

    public static final String TAG = RefusePrivacyDialog.class.getSimpleName();
    private Button cancelButton;
    private Button confirmButton;

    private Activity activity;

    private DialogCallback callback;

    /**
     * Outside touches and back presses cannot close the dialog, so only the two buttons dismiss
     * it. A dimAmount of 0.4, on the 0 to 1 scale, with FLAG_DIM_BEHIND set, darkens the screen
     * behind the dialog partway.
     */
    public RefusePrivacyDialog(Activity activity, DialogCallback callback) {
        super(activity);

        this.activity = activity;
        this.callback = callback;
        initView();

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void initView() {
        View contentView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "g1_sdk_refuse_privacy_layout"), null);
        cancelButton = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "btn_cancel"));
        confirmButton = contentView.findViewById(ResourceUtils.getResourceId(getContext(), "btn_confirm"));

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        RiverDataMonitor.getInstance().trackViewClick(this, v);
        if (v.equals(cancelButton)) {
            if (callback != null) {
                callback.onCancel();
            }
            dismiss();
        } else if (v.equals(confirmButton)) {
            if (callback != null) {
                callback.onConfirm();
            }

            dismiss();
        }
    }

}
