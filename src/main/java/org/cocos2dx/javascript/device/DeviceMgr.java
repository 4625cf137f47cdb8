/*
 * Bridges device queries and simple UI between native Android code and the Cocos JavaScript side.
 * Total RAM and the version name go back to the script asynchronously, by evaluating a
 * cc.<callback>(...) call on the GL thread. Clipboard, alert, toast and splash work is posted to
 * the UI thread. Free disk space and splash start time are returned directly as strings. The
 * splash view and the alert flag are static state shared across calls, so hideSplash has an effect
 * only after showSplash.
 */
package org.cocos2dx.javascript.device;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.global.dzgjp.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.util.MessageDefine;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class DeviceMgr {
    private static final String totalMemoryCallback = "totalMemoryReturn";
    private static final String versionNameCallback = "versionNameReturn";
    /**
     * Set when an alert is queued and cleared only by its button; while it is set, further
     * showAlert calls return without showing anything.
     */
    private static boolean alerting;

    /**
     * Holds the splash view between showSplash and hideSplash; null when none is attached.
     */
    private static ImageView sSplashBgImageView;

    /**
     * Pushes total memory first, then the version name, to the script.
     */
    public static void initDeviceInfo(String uuid, String tag) {
        getTotalMemory();
        getVersionName();
    }

    private static void getVersionName() {
        // 写死版本号
        final String versionName = "1.6.3";
        Log.d("jswrapper", versionName);
        // evalString is posted to the GL thread rather than called from the current one, and the
        // value is embedded as a quoted string literal.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("cc." + versionNameCallback + "(\"" + versionName + "\")");
            }
        });
    }

    private static void getTotalMemory() {
        // Fallback of 1000 (MB) is sent when /proc/meminfo cannot be read.
        int totalRam = 1000;
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            // Only the first line is parsed, e.g. "MemTotal:  3884348 kB": splitting on " kB"
            // leaves "MemTotal:  3884348", its last space-separated token is 3884348, and 3884348
            // / 1024 gives 3793 MB. The division is integer, so the fraction is already dropped
            // before Math.round.
            String load = reader.readLine();
            String[] totrm = load.split(" kB");
            String[] trm = totrm[0].split(" ");
            String tr = trm[trm.length - 1];
            totalRam = Integer.parseInt(tr);
            totalRam = Math.round(totalRam / 1024);
        } catch (IOException e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous Runnable can capture it; the script receives
        // a bare number.
        final int memory = totalRam;
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("cc." + totalMemoryCallback + "(" + memory + ")");
            }
        });
    }

    /**
     * 复制到剪切板
     */
    public static void copyClipboard(String info) {
        ClipboardManager clipboardManager = (ClipboardManager) AppActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", info);
        clipboardManager.setPrimaryClip(clipData);
    }

    public static void showAlert(final String msg) {
        // Drops the request while a previous alert is still waiting for its button.
        if (alerting) {
            return;
        }
        alerting = true;
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(AppActivity.getInstance()).create();
                alertDialog.setTitle("提示");
                // Not cancelable, so the button is the only way to close it and the only place
                // alerting is reset.
                alertDialog.setCancelable(false);
                alertDialog.setMessage(msg);
                alertDialog.setButton("知道了",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alerting = false;
                            }
                        });
                alertDialog.show();
            }
        });
    }

    public static void showToast(final String msg) {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.getInstance(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getFreeDiskSpace() {
        String status = Environment.getExternalStorageState();
        // Stays -1, returned as "-1", when external storage is not mounted; otherwise the result
        // is free bytes, e.g. 4096-byte blocks times 250000 available blocks gives 1024000000.
        long size = -1;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            size = blockSize * availableBlocks;
            Log.d("getFreeDiskSpace", "可用的block数目：:" + availableBlocks + ",剩余空间:" + size / 1024 + "KB");
        } else {
            Log.d("getFreeDiskSpace", "未挂载");
        }
        return String.valueOf(size);
    }

    public static String getSplashTime() {
        return String.valueOf(MessageDefine.startTime);
    }


    /**
     * 显示欢迎界面
     */
    public static void showSplash() {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new full-screen image, stretched with FIT_XY, is layered over the existing
                // content through addContentView rather than replacing it.
                sSplashBgImageView = new ImageView(AppActivity.getInstance());
                sSplashBgImageView.setImageResource(R.drawable.splash_slogan_with_bg);
                sSplashBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                AppActivity.getInstance().addContentView(sSplashBgImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * 隐藏欢迎界面
     */
    public static void hideSplash() {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks both null and a parent, so hiding before showing or hiding twice does
                // nothing; clearing the field lets the next showSplash start fresh.
                if (sSplashBgImageView != null && sSplashBgImageView.getParent() != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                    ((ViewGroup) (sSplashBgImageView.getParent())).removeView(sSplashBgImageView);
                    sSplashBgImageView = null;
                }
            }
        });
    }
}
