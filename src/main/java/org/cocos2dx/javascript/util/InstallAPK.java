/*
 * Launches the system package installer for an APK path and reports failures back to JavaScript by
 * evaluating "cc.<callback>(code)" on the GL thread. installAPK saves its arguments in static
 * fields so that the permission flow (requestPermission, then onRequestPermissionsResult or
 * OnRequestPermission) can replay the same install later, so installAPK must run before those
 * entry points. On 7.0+ the APK is shared through a FileProvider content URI, and on 8.0+ a
 * missing install permission triggers a request instead of an install. A denial shows a
 * non-cancelable dialog that opens the unknown-sources settings or finishes the activity.
 */
package org.cocos2dx.javascript.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.global.dzgjp.R;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

//8.0以上增加安装apk权限判断
public class InstallAPK extends FileProvider {

    private static Context context;
    private static AppActivity app;

    /**
     * Only this one permission is requested, so only the first grant result is checked.
     */
    private static String[] permissions = {
            android.Manifest.permission.REQUEST_INSTALL_PACKAGES};
    /**
     * Passed as the callback argument when the APK path does not exist.
     */
    private static final int ERROR_FILE_NOT_FOUND = 0x1;
    /**
     * Passed as the callback argument when starting the installer throws.
     */
    private static final int ERROR_INSTALL_FAILED = 0x2;
    private static  String callbackStr ;
    private static  String apkPath ;

    /**
     * Replays the last saved install if installs are now allowed, otherwise asks for the
     * permission again.
     */
    public static void OnRequestPermission() {
        boolean hasInstallPermission = app.getPackageManager().canRequestPackageInstalls();
        if (!hasInstallPermission) {
            requestPermission();
        } else {
            installAPK(context, app, callbackStr, apkPath);
        }
    }

    public static void installAPK(final Context context, AppActivity appActivity, final String callback, String filePath) {
        // Saved before any checks so a later permission result can repeat this exact call.
        InstallAPK.context = context;
        InstallAPK.app = appActivity;
        InstallAPK.callbackStr = callback;
        InstallAPK.apkPath = filePath;
        File file = new File(apkPath);
        Log.d("install apk", "apk full path: " + apkPath);

        if (!file.exists()) {
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // For callback "onInstall" this evaluates "cc.onInstall(1)".
                    Cocos2dxJavascriptJavaBridge.evalString("cc." + callback + "(" + ERROR_FILE_NOT_FOUND+")");
                }
            });
            return;
        }

        try {
            // 通过Intent安装APK文件
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Lets startActivity work when the given context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 7.0及以上版本，通过FileProvider适配
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Gives the installer temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a provider declared with the package name plus
                // ".fileprovider"; getUriForFile throws for a file outside its configured paths,
                // which the outer catch reports as code 2.
                String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
                Uri apkUri = FileProvider.getUriForFile(context, authority, file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean isAllow = app.getPackageManager().canRequestPackageInstalls();
                    // Returns without any JS callback; the install resumes only through
                    // onRequestPermissionsResult or OnRequestPermission.
                    if (!isAllow) {
                        requestPermission();
                        return;
                    }
                }
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(intent);
                return;
            } else {
                try {
                    String[] command = {"chmod", "755", new File(filePath).getParent()};
                    Runtime.getRuntime().exec(command);
                    String[] command2 = {"chmod", "644", filePath};
                    Runtime.getRuntime().exec(command2);
                } catch (IOException e) {
                    BuglyExt.postException(e);
                    e.printStackTrace();
                }
            }

            // Reached only below 7.0, because the 7.0+ branch always returns.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            BuglyExt.postException(e);
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc." + callback + "(" + ERROR_INSTALL_FAILED+")");
                }
            });
        }
    }

    /**
     * A grant replays the saved install; a denial or an empty result array shows the settings
     * dialog.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case RequestCodeDefine.INSTALL_PACKAGES_REQUEST_CODE: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        installAPK(context,app,callbackStr,apkPath);
                    } else {
                        showDialog();
                    }
                }
            }

    }

    private static void requestPermission() {
        ActivityCompat.requestPermissions(app, permissions, RequestCodeDefine.INSTALL_PACKAGES_REQUEST_CODE);
    }

    private static void showDialog() {
        // Cannot be dismissed with back: the positive button opens settings, the negative one
        // closes the activity.
        new AlertDialog.Builder(app).setTitle(R.string.yq_dialog_text_11).setMessage(R.string.yq_dialog_text_12).setPositiveButton(R.string.yq_dialog_text_03, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startInstallPermissionSettingActivity();
            }
        }).setNegativeButton(R.string.yq_dialog_text_04, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                    app.finish();

            }
        }).setCancelable(false).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void startInstallPermissionSettingActivity() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package URI makes settings open this app's own entry.
        intent.setData(Uri.fromParts("package", app.getPackageName(), null));
        app.startActivityForResult(intent, RequestCodeDefine.INSTALL_PACKAGES_REQUEST_CODE);
    }

}
