/*
 * Forwards the game activity's Android callbacks to static managers, calling super first in every
 * override. onCreate stores the activity in a static field, creates the OBB download client, and
 * initialises ObbMgr and then U8SDKMgr, so the managers are ready before onStart first reaches
 * them. The download client is registered in onStart and unregistered in onStop, which ties it to
 * the visible part of the lifecycle. Results from other activities and from permission requests go
 * to every interested handler in turn, and each handler filters by request code.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.impl.DownloaderProxy;

import org.cocos2dx.javascript.obb.ObbDownloaderClient;
import org.cocos2dx.javascript.obb.ObbMgr;
import org.cocos2dx.javascript.permission.PermissionMgr;
import org.cocos2dx.javascript.u8sdk.U8SDKMgr;
import org.cocos2dx.javascript.util.InstallAPK;
import org.cocos2dx.javascript.util.RequestCodeDefine;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity. Its lifecycle, activity results and permission results are handed to the U8 SDK, the
 * OBB download and the permission/install flows.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * The activity stored by onCreate and never reset elsewhere in this class; it stays null until
     * the first onCreate has run.
     */
    private static AppActivity instance;
    private ObbDownloaderClient obbDownloaderClient;

    /**
     * Returns null to anyone who calls it before an AppActivity has been created.
     */
    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: ObbPropertyDefine reads the key through getInstance() when it is first loaded.
        instance = this;
        obbDownloaderClient = new ObbDownloaderClient();
        // Runs before onStart, which calls ObbMgr.onStart and registers obbDownloaderClient, so
        // both already exist when they are first used.
        ObbMgr.init(new DownloaderProxy(this));
        U8SDKMgr.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        obbDownloaderClient.register(this);
        ObbMgr.onStart();
        U8SDKMgr.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        U8SDKMgr.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        U8SDKMgr.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        U8SDKMgr.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        obbDownloaderClient.unregister(this);
        U8SDKMgr.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        U8SDKMgr.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        U8SDKMgr.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK manager sees every activity result first; the install hook below reacts only to
        // its own request code.
        U8SDKMgr.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-sources settings page: the APK install resumes.
        if (requestCode == RequestCodeDefine.INSTALL_PACKAGES_REQUEST_CODE) {
            InstallAPK.OnRequestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each handler acts only on its own request code.
        PermissionMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
        InstallAPK.onRequestPermissionsResult(requestCode, permissions, grantResults);
        U8SDKMgr.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
