/*
 * Shows a modal permission request dialog with three actions: close, confirm and never show again.
 * Each action dismisses the dialog and then calls the matching DialogCallback method, if a
 * callback was given. The content is inflated by resource name, the window behind is dimmed, and
 * touches outside the dialog do not close it.
 */
package com.lanrato.riversdk.global.floatview.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.BaseDialog;

public class GlobalApplyPermissionDialog extends BaseDialog implements View.OnClickListener {

    private Context context;

    private DialogCallback callback;

    private ImageView ivClose;

    private Button btnCommit;

    private TextView tvNeverShow;

    public GlobalApplyPermissionDialog(Context context, DialogCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        // The content is built before the window attributes are changed.
        initView();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A dim amount of 0.4 darkens the area behind the dialog by 40%, and FLAG_DIM_BEHIND on
        // the next line makes the window apply it.
        params.dimAmount = 0.4f;    //设置背景色的透明度
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void initView() {
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "g1_sdk_floatview_apply_permission_dialog"), null);
        setContentView(root);

        ivClose = root.findViewById(ResourceUtils.getResourceId(context, "iv_close"));
        btnCommit = root.findViewById(ResourceUtils.getResourceId(context, "btn_commit"));
        tvNeverShow = root.findViewById(ResourceUtils.getResourceId(context, "tv_never_show"));
        // setFlags replaces every paint flag with the underline flag, so anti-aliasing has to be
        // turned back on in the next line.
        tvNeverShow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNeverShow.getPaint().setAntiAlias(true);

        ivClose.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
        tvNeverShow.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // The tap is tracked before it is handled, so every click on these three views is
        // recorded.
        RiverDataMonitor.getInstance().trackViewClick(this, v);
        if (v.equals(ivClose)) {

            // Each branch dismisses first and then calls back, and a null callback only dismisses.
            dismiss();
            if (callback != null) {
                callback.onCancel();
            }

        } else if (v.equals(btnCommit)) {

            dismiss();
            if (callback != null) {
                callback.onConfirm();
            }

        } else if (v.equals(tvNeverShow)) {

            dismiss();
            if (callback != null) {
                callback.onNeverShow();
            }

        }
    }
}
