/*
 * Privacy consent dialog. Each click is tracked, the two links open the terms and privacy pages,
 * and accept or decline closes the dialog before telling the caller's DialogCallback. Neither the
 * back key nor a touch outside cancels it, so the user's way out is one of the two buttons.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.BaseDialog;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

/**
 * Native privacy dialog: links to the terms and the privacy policy, accept reports onConfirm and
 * decline onCancel. A button must be pressed to leave it.
 */
public class GlobalPrivacyDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "GlobalPrivacyDialog";

    private final Activity activity;
    private final DialogCallback callback;

    private View declineButton;
    private View acceptButton;
    private View userAgreementView;
    private View privacyPolicyView;

    public GlobalPrivacyDialog(Activity activity, DialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        // Counted as shown as soon as it is built, before show() is called.
        RiverDataMonitor.getInstance().trackShowPrivacy();

        // Inflated without a parent and then set as the dialog's content.
        View contentView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "g1_sdk_privacy_layout"), null);
        declineButton = contentView.findViewById(ResourceUtils.getResourceId(activity, "btn_decline"));
        acceptButton = contentView.findViewById(ResourceUtils.getResourceId(activity, "btn_accept"));
        userAgreementView = contentView.findViewById(ResourceUtils.getResourceId(activity, "tv_user_agreement"));
        privacyPolicyView = contentView.findViewById(ResourceUtils.getResourceId(activity, "tv_privacy_policy"));
        declineButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);
        setContentView(contentView);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // Every click is tracked before it is handled, links included.
        RiverDataMonitor.getInstance().trackViewClick(this, v);
        // The pages open the same way as from the login screen, which has no view here.
        if (v == userAgreementView) {
            // A LoginPresenter built with a null view is enough to open the pages.
            new LoginPresenter(null).openUserAgreement(activity);
        } else if (v == privacyPolicyView) {
            new LoginPresenter(null).openPrivacyPolicy(activity);
        } else if (v == declineButton) {
            // Dismissed before the callback runs, so whatever the callback opens next appears with
            // this dialog already closed.
            dismiss();
            callback.onCancel();
        } else if (v == acceptButton) {
            dismiss();
            callback.onConfirm();
        }
    }
}
