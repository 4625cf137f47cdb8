/*
 * Gives the script static string getters for the app version code, the version name and a device
 * ID. The version getters return an empty string when the package lookup fails, after reporting
 * the exception through BuglyExt.
 */
package org.cocos2dx.javascript.jsb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GUtils;

import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class JsbExt {

    // 获取 app versionCode
    public static String GetAppVersionCode(){
        String versionCode = "";
        try {
            PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(Cocos2dxHelper.getPackageName(), 0);
            // The integer field is converted to text, e.g. 163 becomes "163".
            versionCode = Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        return versionCode;
    }

    // 获取 app versionName
    public static String GetAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
            // Unlike GetAppVersionCode, the package name comes from the context, and any exception
            // is caught, not only NameNotFoundException.
            PackageInfo pi = pm.getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        return versionName;
    }


    public static String GetDeviceID() {
        Context context = U8SDK.getInstance().getContext();
        // Delegates entirely to GUtils, using the U8SDK context.
        return GUtils.getDeviceID(context);

    }

}
