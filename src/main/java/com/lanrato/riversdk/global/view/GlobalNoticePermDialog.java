/*
 * A notification-permission dialog that dims the screen behind it. It supplies the layout for the
 * NoticePermissionDialog base and fills in the base's title, content, icon and button fields. Both
 * buttons send their clicks to this object's onClick.
 */
package com.lanrato.riversdk.global.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.firebase.view.NoticePermissionDialog;

/**
 * 默认的通知权限弹框
 */
public class GlobalNoticePermDialog extends NoticePermissionDialog implements View.OnClickListener{

    public GlobalNoticePermDialog(Context context, NoticePermissionCallback callback) {
        super(context, callback);
        // A dimAmount of 0.4 darkens the content behind the dialog by 40 percent. FLAG_DIM_BEHIND
        // is added so that this amount actually applies.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.dimAmount = 0.4F;
        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void initView() {
        // The base dialog calls this, so context must already be set by the base constructor.
        View contentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "g1_sdk_notice_permission_dialog"), null);
        setContentView(contentView);

        contentText = contentView.findViewById(ResourceUtils.getResourceId(context,"tv_content"));
        titleText = contentView.findViewById(ResourceUtils.getResourceId(context,"tv_title"));
        commitButton = contentView.findViewById(ResourceUtils.getResourceId(context,"btn_commit"));
        closeButton = contentView.findViewById(ResourceUtils.getResourceId(context,"iv_close_btn"));
        noticeIcon = contentView.findViewById(ResourceUtils.getResourceId(context,"iv_notice_icon"));

        // Both buttons use this object as their listener, so a single onClick handles both close
        // and commit.
        closeButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }
}
