/*
 * Lets pages in a WebView pick an image for a file input, either from the gallery or from a new
 * camera photo, and drives an optional progress bar from the page's load progress. A file request
 * from the page stores its callback (uploadMessage for the single-Uri path, filePathCallback for
 * the array path), and showChooserDialog then starts a gallery or camera activity for a result.
 * The host Activity must forward its onActivityResult here, as the class comment shows. The image
 * is then turned into a file path, compressed with Luban and returned through the stored callback.
 * Each stored callback is answered once and then cleared, with null on cancel, failure or a non-OK
 * result, and intent and tempImagePath carry state from the launch to the result.
 */
package com.lanrato.riversdk.core.webveiew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.monitor.utils.RiverAutoTrackHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import top.zibin.luban.Luban;

/**
 * 目前使用规则，没有的按正常的流程使用即可，如果监测到有WebView使用FileChooserWebChromeClient，则需要在对应的Activity中做如下处理：
 * 示例如下：
 * public void onActivityResult(int requestCode, int resultCode, Intent data) {
 * super.onActivityResult(requestCode, resultCode, data);
 * if (webViewFileChrome != null) {
 * webViewFileChrome.onActivityResult(this, requestCode, resultCode, data);
 * }
 * }
 */

public class FileChooserWebChromeClient extends WebChromeClient {
    public static final String TAG = "SDKWebChromeClient";
    /**
     * The request codes also equal the dialog item indices: item 0 is the album and item 1 is the
     * camera.
     */
    protected static final int ALBUM_REQUEST_CODE = 0;
    protected static final int CAMERA_REQUEST_CODE = 1;
    /**
     * Picked Uris starting with this prefix are copied into the media store before the file path
     * is looked up.
     */
    protected static final String GOOGLE_PHOTOS_PROVIDER_PREFIX = "content://com.google.android.apps.photos.contentprovider";

    /**
     * Set by onShowFileChooser; answered and set back to null by deliverResult, resetCallbacks or
     * a non-OK result.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * While this is non-null, further openFileChooser calls are ignored until the pending one is
     * answered.
     */
    protected ValueCallback<Uri> uploadMessage;

    protected Context context;
    protected ProgressBar progressBar;

    /**
     * The last intent launched from the dialog; resolveResultUri reads its EXTRA_OUTPUT to find a
     * camera file.
     */
    protected Intent intent;
    /**
     * The camera output Uri; on API 24 and above it is delivered as the camera result without
     * further processing.
     */
    private Uri cameraImageUri;

    /**
     * Rebuilt on every showChooserDialog call, so it is empty until the first dialog.
     */
    protected String tempImagePath = "";

    public FileChooserWebChromeClient(final Context context) {
        this.context = context;
        this.progressBar = null;
    }

    public FileChooserWebChromeClient(final Context context, final ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        updateProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(final WebView view, final String title) {
        super.onReceivedTitle(view, title);
        LogHelper.i(TAG, "onReceivedTitle title=" + title);
    }

    /**
     * At 100 the bar is hidden; any other value shows the bar and sets its progress. Nothing
     * happens when there is no bar or when ActivityUtils reports the Activity as invalid.
     */
    protected void updateProgress(final int newProgress) {
        if (null != progressBar && ActivityUtils.isActivityValid(getActivity())) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }
    }

    public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    /**
     * Only the first pending request is taken; acceptType is not used when choosing what to offer.
     */
    public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
        if (null != uploadMessage) {
            return;
        }

        uploadMessage = uploadMsg;

        showChooserDialog();
    }

    @Override
    public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
        openFileChooser(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        final Activity activity = getActivity();
        if (null != activity && hasExternalStoragePermission(activity.getApplicationContext())) {
            showChooserDialog();
            return true;
        }

        LogHelper.i(TAG, "No 'android.permission.WRITE_EXTERNAL_STORAGE' Permissions!");
        if (ActivityUtils.isActivityValid(activity)) {
            ToastUtil.toastByData(activity, "No Permissions!");
        }
        return false;
    }

    public static boolean hasExternalStoragePermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Each call makes the RiverSDK/temp folder under external storage if needed and builds a new
     * path there from a unique name plus "_compress.png". Any existing file at that path is
     * deleted, so the camera writes into an empty target.
     */
    protected void showChooserDialog() {
        tempImagePath = Environment.getExternalStorageDirectory().getPath() + "/RiverSDK/temp";
        File f = new File(tempImagePath);
        if (!f.exists()) {
            f.mkdirs();
        }

        tempImagePath += File.separator
                + ActivityUtils.getUniqueName()
                + "_compress.png";
        File tempFile = new File(tempImagePath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityValid(activity)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back or an outside touch cancels the dialog, which answers the pending callback with
            // null so the page is not left waiting.
            builder.setOnCancelListener(new CancelListener());
            String selectTitle = ResourceUtils.getString(activity, "r1_select_pic");
            String albumString = ResourceUtils.getString(activity, "r1_album_string");
            String cameraString = ResourceUtils.getString(activity, "r1_camera_string");

            builder.setTitle(selectTitle);
            final String[] options = new String[]{albumString, cameraString};
            builder.setItems(
                    options,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            /** R1 sdk 自己打点事件:弹框选择 */
                            RiverAutoTrackHelper.trackDialogClick(dialog,which);
                            // which indexes options: 0 opens the gallery picker and any other
                            // index opens the camera.
                            if (which == ALBUM_REQUEST_CODE) {
                                try {
                                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    activity.startActivityForResult(intent, ALBUM_REQUEST_CODE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogHelper.e(TAG, "choose album error:" + e.getMessage());
                                    // If no activity can be started, the pending callback is
                                    // released with null.
                                    resetCallbacks();
                                }
                            } else {
                                try {
                                    // The authority is the package name plus ".fileprovider";
                                    // FileProvider throws when no matching provider is declared,
                                    // and the catch below then resets the callbacks.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //针对Android7.0，需要通过FileProvider封装过的路径，提供给外部调用
                                        cameraImageUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                                                activity.getPackageName() + ".fileprovider",
                                                tempFile);
                                    } else {
                                        cameraImageUri = Uri.fromFile(tempFile);
                                    }
                                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // EXTRA_OUTPUT makes the camera write the full image to
                                    // tempFile; resolveResultUri later reads this extra back from
                                    // the field.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                                    activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogHelper.e(TAG, "choose Camera error:" + e.getMessage());
                                    resetCallbacks();
                                }
                            }
                        }

                    });
            builder.show();
        }
    }

    protected class CancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(final DialogInterface dialog) {
            resetCallbacks();
        }
    }

    /**
     * Answers whichever callbacks are pending with null and clears them, so a later activity
     * result finds nothing to deliver to.
     */
    protected void resetCallbacks() {
        if (null != uploadMessage) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        if (null != filePathCallback) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Must be called from the host Activity's onActivityResult. Request codes other than 0 and 1
     * fall through without answering any callback.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        // 选择图片
        if (resultCode != Activity.RESULT_OK) {
            // Any non-OK result, such as the user backing out of the picker, answers both
            // callbacks with null.
            if (null != uploadMessage) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            if (null != filePathCallback) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            return;
        }

        Uri resultUri = null;
        switch (requestCode) {
            case ALBUM_REQUEST_CODE:
                resultUri = resolveResultUri(activity, intent);
                deliverResult(resultUri);
                break;

            case CAMERA_REQUEST_CODE:
                // 7.0 及以上使用拍照时传入的 Uri
                resultUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? cameraImageUri : resolveResultUri(activity, intent);
                deliverResult(resultUri);
                break;
        }
    }

    /**
     * Below Lollipop the single-Uri callback gets the Uri; from Lollipop on, filePathCallback gets
     * a one-element array, or null when resultUri is null. A missing callback makes the call
     * return without doing anything.
     */
    private void deliverResult(Uri resultUri) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (null == uploadMessage) {
                    return;
                }
                uploadMessage.onReceiveValue(resultUri);
                uploadMessage = null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null == filePathCallback) {
                    return;
                }

                Uri[] results = null == resultUri ? null : new Uri[]{resultUri};
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path comes first from the returned intent's data, with Google Photos Uris copied into
     * the media store first. A file-scheme EXTRA_OUTPUT on the launched intent then overrides it,
     * which covers camera shots on older APIs. A null path gives a null result.
     */
    protected Uri resolveResultUri(final Activity activity, final Intent intent) {
        Uri resultUri = null;
        String selectedImagePath = null;
        if (null != intent) {
            Uri selectedImageUri = intent.getData();
            /*Google 相册对应的Uri需要转一下*/
            if (selectedImageUri != null && selectedImageUri.toString().startsWith(GOOGLE_PHOTOS_PROVIDER_PREFIX)) {
                selectedImageUri = getImageUrlWithAuthority(activity.getApplicationContext(), selectedImageUri);
            }
            selectedImagePath = getRealFilePath(activity, selectedImageUri);
        }

        if (null != this.intent) {
            Uri output = this.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (null != output) {
                String scheme = output.getScheme();
                if (null != scheme && scheme.startsWith(ContentResolver.SCHEME_FILE)) {
                    selectedImagePath = output.getPath();
                }
            }
        }

        /* 2.判断图片是否存在 */
        if (null == selectedImagePath) {
            return null;
        }

        //根据原有的文件名生成压缩图片的文件名
        String[] split = selectedImagePath.split("\\.");
        String extension = null;
        if (split != null) {
            extension = split[split.length - 1];
        }
        if (extension != null) {
            tempImagePath = tempImagePath.split("\\.")[0] + "." + extension;
        }

        File afterChosePic = null;
        try {
            // get() runs Luban's compression synchronously and the first output file is used. Any
            // exception leaves afterChosePic null, so the method returns null.
            List<File> files = Luban.with(activity.getApplicationContext())
                    .load(selectedImagePath)
                    .get();
            afterChosePic = files.get(0);
            LogHelper.d(TAG, "----afterChosePic:" + afterChosePic.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.d(TAG, "----exception:" + e.getMessage());
        }

        if (afterChosePic != null) {
            resultUri = Uri.fromFile(afterChosePic);
        }
        return resultUri;
    }

    /**
     * 通过 ContentProvider 读取图片并写入媒体库，返回新的 Uri
     */
    public Uri getImageUrlWithAuthority(Context context, Uri uri) {
        // A Uri with no authority gives null. Otherwise the stream is decoded to a Bitmap and
        // stored through writeToTempImageAndGetPathUri. An undecodable stream or a missing file
        // gives null, and the stream is closed in finally either way.
        if (uri.getAuthority() == null)
            return null;
        InputStream is = null;
        try {
            /*通过ContentProvider获取到Bitmap*/
            is = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (null == bmp) {
                return null;
            }
            /*将Bitmap写入手机并获取到Uri*/
            return writeToTempImageAndGetPathUri(context, bmp);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 将 Bitmap 插入媒体库并返回其 Uri
     */
    public Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap in the media store with the title "Title" and returns its
        // content Uri as a string, or null on failure, which becomes a null result.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return null == path ? null : Uri.parse(path);
    }

    /**
     * No scheme or the file scheme returns the Uri path. The content scheme returns the DATA
     * column of the first row from a query. Any other scheme, or an empty cursor, returns null.
     */
    public String getRealFilePath(final Activity activity, final Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            ContentResolver cr = activity.getApplicationContext().getContentResolver();
            Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Only hides the progress bar; the stored callbacks are left as they are.
     */
    public void onDestory() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the context itself when it is an Activity, or the base of a MutableContextWrapper
     * (the wrapper WebViewPool builds views on) when that base is an Activity, and null otherwise.
     */
    private Activity getActivity() {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            Context baseContext = context;
            if (context instanceof MutableContextWrapper) {
                baseContext = ((MutableContextWrapper) context).getBaseContext();
            }
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        return null;
    }
}
