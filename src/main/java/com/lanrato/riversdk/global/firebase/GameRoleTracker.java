/*
 * Handles push notifications and the notification token for the global SDK, using hooks from
 * BaseFirebaseManager. When a notification is opened, handleNotificationData acts only for a
 * logged-in user with a stored game role, and routes the payload's link to a web view according to
 * FUNCTION_OPEN. onNotificationClicked logs the click both to the data monitor and to the server.
 * checkFirebaseToken fetches the current token, encodes it, and uploads it only when it differs
 * from the copy cached in tokenStorage; that cache is updated only after a successful upload.
 * showNoticePermissionDialog offers to send the user to the notification settings.
 */
package com.lanrato.riversdk.global.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.encrypt.EncryptUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.firebase.base.BaseFirebaseManager;
import com.lanrato.riversdk.core.firebase.token.FirebaseTokenManager;
import com.lanrato.riversdk.core.firebase.view.NoticePermissionDialog;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.util.NotificationPermissionUtil;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.business.BusinessCallUtil;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.view.GlobalNoticePermDialog;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

/**
 * Firebase相关
 */
public class GameRoleTracker extends BaseFirebaseManager {

    /**
     * Single shared instance, created lazily; it is volatile so that the double-checked locking in
     * getInstance sees a fully built object.
     */
    private static volatile GameRoleTracker instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private GameRoleTracker() {
    }

    public static GameRoleTracker getInstance() {
        if (instance == null) {
            synchronized (GameRoleTracker.class) {
                // The outer null check skips the lock on every call after creation. This inner
                // check, made while holding the lock, stops two threads that both passed the outer
                // check from creating two instances.
                if (instance == null) {
                    instance = new GameRoleTracker();
                }
            }
        }
        return instance;
    }

    /**
     * 跳转打开通知内容
     */
    @Override
    protected void handleNotificationData(final Activity activity, final Bundle data) {
        // Opening a notification that has no payload does nothing.
        if (data == null) {
            return;
        }
        // Acting on the payload requires a logged-in user and then a stored role id. Otherwise the
        // user only sees a toast asking them to log in or to choose a role, and the notification's
        // link is dropped.
        if (UserSession.getInstance().isLogin()) {
            String gameRoleId = GlobalLoginDao.getInstance().getGameRoleId(activity.getApplicationContext());
            if (!StringUtils.isEmpty(gameRoleId)) {
                // These four payload keys may each be absent, in which case getString returns
                // null.
                String functionType = data.getString("FUNCTION_TYPE");
                String browser = data.getString("FUNCTION_OPEN");
                String link = data.getString("FORWARD_LINK");
                String url = data.getString("JUMP_URL");
                Bundle bundle = new Bundle();
                // FORWARD_LINK is the default target; it is replaced only in the branch below.
                bundle.putString("url", link);
                //未指定功能类型，且url不为空
                if (StringUtils.isEmpty(functionType) && StringUtils.isNotEmpty(url)) {
                    //打开url
                    bundle.putString("url", url);
                    // For example, a payload with JUMP_URL set and no FUNCTION_TYPE opens JUMP_URL
                    // here, whatever FUNCTION_OPEN says.
                    openNotificationWebView(activity, bundle);
                } else {
                    // When there is a FUNCTION_TYPE or no JUMP_URL, FUNCTION_OPEN picks the
                    // launcher for FORWARD_LINK. "browser" uses startWebViewWithType, "webview"
                    // uses openNotificationWebView, and any other value, including null, opens
                    // nothing.
                    if ("browser".equals(browser)) {
                        //使用浏览器打开
                        WebViewLauncher.startWebViewWithType(activity, WebViewUtil.WebType.NOTIFICATION_FUNCTION, bundle);
                    } else if ("webview".equals(browser)) {
                        //使用内置浏览器打开
                        openNotificationWebView(activity, bundle);
                    }
                }
            } else {
                ToastUtil.toastByResName(activity, "g1_toast_choose_role_info");
            }
        } else {
            ToastUtil.toastByResName(activity, "g1_toast_login_info");
        }
    }

    @Override
    protected void onNotificationClicked(Context context, String message) {
        // Records the click twice: first as a custom_push event with an empty JSON payload in the
        // data monitor, then through a server statistics call. All result callbacks of that call
        // are empty, so its outcome is ignored.
        RiverDataMonitor.getInstance().trackEvent("custom_push", "firebase_push_clicked", "{}");
        BusinessCallUtil.statisticNotificationClick(context, message, new ResultCallback<String>() {
            @Override
            public void onSuccess(int statusCode, String s) {
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
            }
        });
    }

    @Override
    public void showNoticePermissionDialog(final Activity activity){
        // Fills the dialog's title, content, button text and button background from resources
        // looked up by name, then builds the dialog from these params.
        NoticePermissionDialog.Params noticePermissionCallback = new NoticePermissionDialog.Params();
        noticePermissionCallback.title = ResourceUtils.getString(activity, "g1_sdk_notice_permission_dialog_title");
        noticePermissionCallback.content = ResourceUtils.getString(activity, "g1_sdk_notice_permission_dialog_content");
        noticePermissionCallback.buttonText = ResourceUtils.getString(activity, "g1_sdk_notice_permission_dialog_btn_text");
        noticePermissionCallback.buttonBackground = activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity, "g1_sdk_dialog_confirm_btn_bg"));
        GlobalNoticePermDialog noticePermDialog = new GlobalNoticePermDialog(activity, noticePermissionCallback);
        noticePermissionCallback.callback = new DialogCallback() {
            @Override
            public void onConfirm() {
                // Confirming sends the user to the notification settings through
                // NotificationPermissionUtil.
                NotificationPermissionUtil.openSettings(activity);
            }

            @Override
            public void onCancel() {
                //取消不跳转
            }
        };
        noticePermDialog.show();
    }

    @Override
    public void checkFirebaseToken(final Activity activity){
        // Holds the application context rather than the activity inside the asynchronous token
        // callback.
        final Context context = activity.getApplicationContext();
        FirebaseTokenManager.getInstance().getToken(context, new FirebaseTokenManager.TokenCallback<String>() {
            @Override
            public void onSuccess(String token) {
                // The token is compared and cached in its EncryptUtils-encoded form, not as the
                // raw token.
                String firebaseInstanceId = EncryptUtils.encode(token.getBytes());
                //保存在本地的token
                String cacheInstanceId =  tokenStorage.getToken(context);
                // Uploads only when the value has changed. Because the cache is written only after
                // a successful upload, a failed upload leaves the old value in place and the next
                // check tries again.
                if (!cacheInstanceId.equals(firebaseInstanceId)){
                    uploadFirebaseToken(context,firebaseInstanceId);
                }
            }

            @Override
            public void onFailed(int errorNo, String errorMsg) {
                // A failed token fetch is only logged; no retry is scheduled here.
                LogHelper.d("FirebaseManager", errorMsg);
            }
        });
    }

    //上传服务器接口
    private void uploadFirebaseToken(final Context context, final String token) {
        // On success the new token is cached, which stops checkFirebaseToken from uploading it
        // again; failure and error are only logged.
        BusinessCallUtil.uploadTokenToServer(context, token, new ResultCallback<String>() {
            @Override
            public void onSuccess(int statusCode, String s) {
                LogHelper.e("FirebaseManager", "uploadFirebaseTokenToServer onSuccess statusCode=" + statusCode + " s=" + s);
                //存储本地
                if (tokenStorage != null) {
                    tokenStorage.saveToken(context, token);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LogHelper.e("FirebaseManager", "uploadFirebaseTokenToServer onFailure statusCode = " + statusCode + "errorMsg = " + errorMsg);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                LogHelper.e("FirebaseManager", "uploadFirebaseTokenToServer onError errorMsg = " + errorMsg);
            }
        });
    }

    /**
     * Opens the bundle's "url" through WebViewLauncher.openWebView with the NOTIFICATION_FUNCTION
     * type; handleNotificationData uses it as well.
     */
    public void openNotificationWebView(Activity activity, Bundle bundle) {
        WebViewLauncher.openWebView(activity, WebViewUtil.WebType.NOTIFICATION_FUNCTION, bundle);
    }
}
