/*
 * Checks and obtains read/write access to external storage for the Cocos JavaScript layer.
 * requestWritablePathPermission first probes a temp file; if that fails and the permission is
 * missing, a dialog leads to the system permission request, and onRequestPermissionsResult then
 * picks what to do next. isRequestWritablePathPermission and requestWritablePathCallback are
 * static state shared by the two methods: they let a full grant resume the writable-path request
 * with the same JS callback, or run the OBB file check instead. Results go back to JS through
 * Cocos2dxJavascriptJavaBridge.evalString on the GL thread, while dialogs are built on the UI
 * thread.
 */
package org.cocos2dx.javascript.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.global.dzgjp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.obb.ObbMgr;
import org.cocos2dx.javascript.obb.ObbPropertyDefine;
import org.cocos2dx.javascript.util.RequestCodeDefine;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PermissionMgr {

    /**
     * The two storage permissions are always requested together; isOwnPermission reads indexes 0
     * and 1 directly, so the array must keep at least these two entries.
     */
    private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Result codes passed to the JS callback: 0 when the probe file can be read and written, 1
     * when the permissions are granted but file I/O still fails.
     */
    private static final int PERMISSION_NORMAL = 0;
    private static final int PERMISSION_ERROR = 1;

    // 是否正在请求申请 文件读写权限
    private static boolean isRequestWritablePathPermission = false;

    // 需要 回调的 方法名
    private static String requestWritablePathCallback = "";

    /**
     * 检测可读写权限
     *
     * @param tempFilePath 写入读出的可读写性测试的文件路径
     * @return 布尔值 true可读写 false不可读写
     */
    public static boolean checkReadWritable(String tempFilePath) {
        Log.d("jsw: ObbDownloader", "checkReadWritable: " + tempFilePath);
        boolean isOK = true;
        try {
            File tempFile = new File(tempFilePath);
            // Only a missing file is written first. An existing file goes straight to the read
            // step, so a leftover temp file skips the write probe.
            if (!tempFile.exists()) {
                if (!tryWrite(tempFilePath)) {
                    return false;
                }
            }
            // Reading every line, each of which is only logged, proves read access; any I/O error
            // jumps to the catch and makes the result false.
            BufferedReader br = new BufferedReader(new FileReader(tempFile));
            String line;
            while ((line = br.readLine()) != null) {
                Log.d("jsw: ObbDownloader", "checkReadWritable: " + line);
            }
            br.close();

            // The probe file is deleted so the next call writes it again. A failed delete is only
            // logged and does not change the result.
            boolean isDelete = false;
            if (tempFile.exists() && tempFile.isFile()) {
                isDelete = tempFile.delete();
            }
            Log.d("jsw: ObbDownloader", tempFilePath + "-->isDelete: " + isDelete);
        } catch (Exception e) {
            BuglyExt.postException(e);
            isOK = false;
        }

        return isOK;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or a denial code for one permission, checked
     * against the current AppActivity instance; the helper class used depends on whether the API
     * level is 23 or higher.
     */
    private static int checkSelfPermission(String permission) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(AppActivity.getInstance(), permission);
        } else {
            result = PermissionChecker.checkSelfPermission(AppActivity.getInstance(), permission);
        }
        return result;
    }

    /**
     * Opens the system details page for this app's package, started for result with the same
     * request code used for the runtime permission request.
     */
    private static void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", AppActivity.getInstance().getPackageName(), null);
        intent.setData(uri);
        AppActivity.getInstance().startActivityForResult(intent, RequestCodeDefine.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * 判断是否拥有权限
     *
     * @return 读写权限都已授予时返回true
     */
    public static boolean isOwnPermission() {
        // Both permissions must be granted; a single denied entry gives false.
        if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 申请权限结果 返回的回调
     *
     * @param requestCode  请求码
     * @param permissions  申请的权限
     * @param grantResults 权限申请的结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //申请code为1000
        if (requestCode == RequestCodeDefine.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nothing happens for other request codes or below API 23. An empty grantResults skips
            // the loop and counts as all granted. Example: {GRANTED, DENIED} stops at i = 1, sends
            // event "2" and takes the rationale flag from permissions[1].
            boolean hasAllGranted = true;
            //申请请求，结果有拒绝的情况
            boolean isPermissionRationale = false;
            for (int i = 0; i < grantResults.length; i++) {
                //结果有一个为拒绝，勾选了不再提示的时候，则shouldShowRequestPermissionRationale(）返回false；没有勾选不再提示，返回true；
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //只要有一个没有得到相应的权限，则hasAllGranted=false
                    hasAllGranted = false;
                    AppActivity.getInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("cc.eventUploadReturn(\"permission_request\",\"2\")");
                        }
                    });
                    isPermissionRationale = AppActivity.getInstance().shouldShowRequestPermissionRationale(permissions[i]);
                    // Only the first denied permission is examined, so its rationale flag alone
                    // decides which dialog follows.
                    break;
                }
            }
            if (hasAllGranted) {
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("cc.eventUploadReturn(\"permission_request\",\"1\")");
                    }
                });
                // After a grant, re-entering requestWritablePathPermission repeats the probe and
                // reports to the stored callback. requestPermission clears the flag, so a grant
                // that follows it runs the OBB existence check instead.
                if (isRequestWritablePathPermission) {
                    requestWritablePathPermission(requestWritablePathCallback);
                } else {
                    ObbMgr.checkObbFileStatus(ObbPropertyDefine.checkObbFileExistCallback);
                }
            } else {
                // Copied into a final local so the UI-thread Runnable can capture it.
                final boolean finalIsPermissionRationale = isPermissionRationale;
                AppActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finalIsPermissionRationale) {
                            //如果申请的结果有不允许的，且有勾选了不再提示的，则弹出提示框，引导到应用程序设置页，手动设置。
                            showDialogTipUserGoToAppSetting();
                        } else {
                            //如果申请的结果有不允许的，但是没有勾选不再提示的，则弹出提示框，说此权限对应用的重要性，再次请求权限。
                            showDialogTipUserRequestPermissionNecessity();
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the flag first so that a later full grant continues with ObbMgr.checkObbFileStatus
     * rather than a JS callback.
     */
    public static void requestPermission() {
        isRequestWritablePathPermission = false;
        showDialogTipUserRequestPermission();
    }

    /**
     * 请求权限申请可读写路径
     *
     * @param finalCallback 权限申请后回调的方法名
     */
    public static void requestWritablePathPermission(final String finalCallback) {
        // The flag and callback are stored before the probe so that onRequestPermissionsResult can
        // call this method again with the same callback name after the user grants access.
        isRequestWritablePathPermission = true;
        requestWritablePathCallback = finalCallback;
        // 检查一遍是否可读写
        String oldPath  = AppActivity.getInstance().getFilesDir().getAbsolutePath() + File.separator + "temp.txt";
        boolean isCheck = checkReadWritable(oldPath);
        // Probe passes: cc.<callback>(0). Probe fails without permission: on API 23+ a dialog
        // leads to the runtime request, on older versions the settings dialog. Probe fails with
        // permission: the exception is reported and cc.<callback>(1) is called.
        if (!isCheck) {
            if (!isOwnPermission()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("jsw: ObbDownloader", "请求获取权限");
                    //6.0才用动态权限
                    showDialogTipUserRequestPermission();
                } else {
                    showDialogTipUserGoToAppSetting();
                }
            } else {
                final Exception e = new Exception("requestWritablePathPermission: 发生了异常！有权限但是无法读写文件，上报bugly");
                BuglyExt.postException(e);
                Log.d("jsw: ObbDownloader", "requestWritablePathPermission: 发生了异常！有权限但是无法读写文件，上报bugly");
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("cc." + finalCallback + "(" + PERMISSION_ERROR + ")");
                    }
                });
            }
        } else {
            AppActivity.getInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc." + finalCallback + "(" + PERMISSION_NORMAL + ")");
                }
            });
        }
    }

    /**
     * 弹出dialog 提示用户去应用设置界面手动开启权限
     */
    public static void showDialogTipUserGoToAppSetting() {
        // A non-cancellable dialog: the positive button opens the app settings page, and the
        // negative button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
        builder.setTitle(R.string.yq_dialog_text_01)
                .setMessage(R.string.yq_dialog_text_05)
                .setPositiveButton(R.string.yq_dialog_text_03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //跳转到应用设置界面
                        goToAppSetting();
                    }
                })
                .setNegativeButton(R.string.yq_dialog_text_04, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppActivity.getInstance().finish();

                    }
                }).setCancelable(false).show();
    }

    /**
     * 弹出dialog 去申请权限
     */
    private static void showDialogTipUserRequestPermission() {
        // Posts itself to the UI thread, so callers on other threads can use it. The only button
        // starts the system request, and that request's result arrives in
        // onRequestPermissionsResult.
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AppActivity.getInstance())
                        .setTitle(R.string.yq_dialog_text_01)
                        .setMessage(R.string.yq_dialog_text_02)
                        .setPositiveButton(R.string.yq_dialog_text_10, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startRequestPermission();
                            }
                        }).setCancelable(false).show();
            }
        });
    }

    /**
     * 弹出dialog 去再次申请权限
     */
    private static void showDialogTipUserRequestPermissionNecessity() {
        // Shown when a permission was denied but can still be asked for again. The positive button
        // repeats the runtime request, and the negative button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
        builder.setTitle(R.string.yq_dialog_text_06)
                .setMessage(R.string.yq_dialog_text_07)
                .setPositiveButton(R.string.yq_dialog_text_08, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //下一步就是提示用户，说明权限用途，再申请权限
                        startRequestPermission();
                    }
                })
                .setNegativeButton(R.string.yq_dialog_text_09, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppActivity.getInstance().finish();

                    }
                }).setCancelable(false).show();
    }

    /**
     * 申请相应的权限
     */
    private static void startRequestPermission() {
        //申请读写sd卡的权限，请求码1000
        ActivityCompat.requestPermissions(AppActivity.getInstance(), permissions, RequestCodeDefine.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * 尝试写入文件
     *
     * @param tempFilePath 写入文件的路径
     * @return 是否写入成功
     */
    private static boolean tryWrite(String tempFilePath) {
        try {
            File  tempFile = new File(tempFilePath);
            // Missing parent directories are created; a false result from mkdirs is only logged,
            // and a real failure then shows up as an exception from FileWriter. A path with no
            // parent makes getParent null, so the File constructor throws, which is caught here
            // and gives false.
            File  indir    = new File(tempFile.getParent());
            if (!indir.exists()) {
                final boolean mkdirs = indir.mkdirs();
                Log.d("jsw: ObbDownloader", "tryWrite: " + mkdirs);
            }
            // try-with-resources closes the writer even when the write fails; any exception is
            // reported to BuglyExt and the method returns false.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile))) {
                writer.write("hello");
                writer.flush();
            }

        } catch (Exception e) {
            BuglyExt.postException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
