/*
 * Drives the game's native shell under Robolectric, starting each test from a fresh launch (splash
 * screen, then the game activity) and then calling the bridge's static entry points or feeding
 * Android callbacks such as permission results and activity results into the activity. Results are
 * read back through Robolectric shadows: started intents, dialogs, toasts, window flags, the
 * clipboard and the view tree. Scripts sent to the engine are recovered from the log under the tag
 * "Cocos2dxJS", in logging order, so checks on the last script rely on the call just made being
 * the latest to log. The static helpers are also used by the OBB tests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.global.dzgjp.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.ReadConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.device.DeviceMgr;
import org.cocos2dx.javascript.dialog.DialogOkCancel;
import org.cocos2dx.javascript.jsb.JsbExt;
import org.cocos2dx.javascript.permission.PermissionMgr;
import org.cocos2dx.javascript.u8sdk.U8SDKMgr;
import org.cocos2dx.javascript.util.InstallAPK;
import org.cocos2dx.javascript.util.MessageDefine;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The game shell's jobs, each from its entry (the JS bridge's static calls or Android), on a launched game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * The game activity for the current test, replaced on each launch so every test works on its
     * own instance.
     */
    private AppActivity app;

    /** Launches SplashActivity and then the screen it starts, as Android would; returns the game activity. */
    static AppActivity launch() {
        // setup() takes the splash activity through create, start and resume; the game activity is
        // not built here, and the application shadow only records the intent the splash started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later read sees
        // only activities started after this launch.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A splash that started anything other than the game activity fails here, not later as a
        // missing activity.
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // Building from the recorded intent hands the splash's extras to the game activity, as
        // Android would.
        return Robolectric.buildActivity(AppActivity.class, next).setup().get();
    }

    /** The scripts the engine stand-in received so far. */
    static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Each log item's message is one whole script.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJS")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    static String lastScript() {
        List<String> scripts = scripts();
        // Gives null when nothing has been logged, so assertions fail on a mismatch instead of an
        // index error.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    static void idle() {
        // Runs every task already due on the main looper; work that dialog clicks or background
        // threads post takes effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until probe gives a value (at most 10 s) and returns it. */
    static <T> T await(Callable<T> probe) throws Exception {
        // The deadline is 10 000 ms of wall-clock time from now.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling on each pass lets work posted to the main looper run before the probe looks
            // for its effect.
            idle();
            T value = probe.call();
            // Any non-null value ends the wait; a probe returns null to keep waiting.
            if (value != null) {
                return value;
            }
            // A short pause gives background threads, such as a download, time between probes.
            Thread.sleep(20);
        }
        fail("timed out");
        // fail throws, so this line is never reached; it exists because every path of the method
        // must return a value.
        return null;
    }

    @Before
    public void setUp() {
        // Every test starts with a launched game activity; a test that checks the launch itself
        // launches again.
        app = launch();
    }

    @Test
    public void appStartsWithSplashThenGame() {
        // Taken before this launch, so the check below proves the start time was set now, not left
        // from the launch in setUp.
        long before = System.currentTimeMillis();
        app = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheSilkRoadApplication);
        assertTrue(MessageDefine.startTime >= before);
        // The launch must register this activity with the activity class, the engine and the SDK,
        // so static bridge calls act on it.
        assertSame(app, AppActivity.getInstance());
        assertSame(app, Cocos2dxActivity.getContext());
        assertSame(app, U8SDK.getInstance().getContext());
    }

    @Test
    public void restartStartsSplashInNewTaskAndEndsProcess() {
        U8SDKMgr.restartAppActivity();
        // The relaunch goes through the splash screen, and the current process must be killed
        // after it is started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // Only the new-task bit is checked; other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void keepScreenOnSetsAndClearsWindowFlag() {
        U8SDKMgr.keepScreenOn(true);
        // The mask isolates the keep-screen-on bit, so other window flags do not affect either
        // check.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        U8SDKMgr.keepScreenOn(false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void installApkGetsPermissionThroughSettingsThenOpensInstaller() throws Exception {
        // A path with no file behind it: the bridge answers the named JS callback with 1.
        U8SDKMgr.installAPK(new File(app.getFilesDir(), "missing.apk").getPath(), "missing.apk");
        assertEquals("cc.installAPKFailReturn(1)", lastScript());

        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Two bytes only make the file exist; the flow under test does not read it as a
            // package.
            out.write(new byte[]{'P', 'K'});
        }
        U8SDKMgr.installAPK(apk.getPath(), "update.apk");
        // An existing file leads to a runtime request for the install permission; its array is
        // reused for the replies faked below.
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, asked[0]);
        // The result comes back under request code 1001; a denial shows a dialog explaining the
        // settings step.
        app.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.yq_dialog_text_12), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets any work the click posted run before the started intent is read.
        idle();
        Intent settings = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // The permission must be possible before the settings result arrives, so the result
        // handler goes on to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // receiveResult delivers an activity result for the settings intent to the activity.
        shadowOf(app).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is shared through a content URI from the app's file provider, checked by its
        // authority.
        assertEquals("com.global.dzgjp.fileprovider", install.getData().getAuthority());

        // called with a context that is not an Activity: a denied permission's dialog still shows on the game
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The first argument is the application context, the second the game activity.
        InstallAPK.installAPK(app.getApplicationContext(), app, "installAPKFailReturn", apk.getPath());
        app.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A window token shows the dialog is attached to an activity window; an application
        // context alone has none.
        assertNotNull(dialog.getWindow().getAttributes().token);
    }

    @Test
    public void deviceInfoReachesJs() {
        DeviceMgr.initDeviceInfo("uuid", "tag");
        List<String> scripts = scripts();
        // Total memory is logged just before the version name, so it is second from last.
        String memory = scripts.get(scripts.size() - 2);
        // Only the form is checked, since the amount depends on the device.
        assertTrue(memory, memory.matches("cc\\.totalMemoryReturn\\(\\d+\\)"));
        assertEquals("cc.versionNameReturn(\"1.6.3\")", lastScript());
        // The bridge getters agree with the version sent to JS.
        assertEquals("163", JsbExt.GetAppVersionCode());
        assertEquals("1.6.3", JsbExt.GetAppVersionName());
        String deviceId = JsbExt.GetDeviceID();
        assertFalse(deviceId.isEmpty());
        // Repeated calls return the same non-empty id.
        assertEquals(deviceId, JsbExt.GetDeviceID());
    }

    @Test
    public void nativeUiHelpers() {
        DeviceMgr.copyClipboard("code-123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        DeviceMgr.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        // one alert at a time: a second one while the first is open is dropped
        DeviceMgr.showAlert("first");
        DeviceMgr.showAlert("second");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is still the first, so the second call created none.
        assertEquals("first", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the click and idle the first alert is closed, and the next one is accepted.
        idle();
        DeviceMgr.showAlert("third");
        assertEquals("third", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ViewGroup content = app.findViewById(android.R.id.content);
        // The count before, so showSplash must add exactly one view and hideSplash must remove
        // exactly that one.
        int views = content.getChildCount();
        DeviceMgr.showSplash();
        assertEquals(views + 1, content.getChildCount());
        DeviceMgr.hideSplash();
        assertEquals(views, content.getChildCount());
    }

    @Test
    public void storagePermissionFlow() {
        PermissionMgr.requestWritablePathPermission("onWritable");
        // The first call already answers the named callback with 0.
        assertEquals("cc.onWritable(0)", lastScript());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Request code 1000 carries the storage result; a full grant logs an upload event with
        // "1", then answers the callback again with 0.
        app.onRequestPermissionsResult(1000, storage, granted);
        List<String> scripts = scripts();
        assertEquals("cc.eventUploadReturn(\"permission_request\",\"1\")", scripts.get(scripts.size() - 2));
        assertEquals("cc.onWritable(0)", lastScript());

        // denied with "don't ask again": the dialog leads to the app's settings page
        app.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial logs the same event with "2" instead and opens a dialog.
        assertEquals("cc.eventUploadReturn(\"permission_request\",\"2\")", lastScript());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.yq_dialog_text_05), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:com.global.dzgjp", settings.getDataString());
    }

    @Test
    public void buglyReportsUserDataFromJs() {
        // A JSON object with key and value becomes one user-data pair in the crash reporter.
        BuglyExt.putUserData("{\"key\":\"stage\",\"value\":\"3-1\"}");
        assertEquals("3-1", CrashReport.getUserData(app, "stage"));
    }

    @Test
    public void okCancelDialogShowsTextsAndOnlyGivenButtons() {
        // A one-element array lets the lambda record the button id it was called with.
        final int[] clicked = {0};
        DialogOkCancel dialog = new DialogOkCancel.Builder(app)
                .setTitle(R.string.yq_dialog_text_06)
                .setContent("content")
                .setPositiveButton(R.string.yq_dialog_text_10, (d, which) -> clicked[0] = which)
                .create();
        dialog.show();
        assertEquals(app.getString(R.string.yq_dialog_text_06), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("content", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // No negative button was given, so the cancel button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void u8ConfigReadsWithoutAssetAndParsesParams() {
        // Without the config asset the properties are empty rather than an error.
        assertTrue(ReadConfigUtils.getProperties(app).isEmpty());
        SDKParams params = new SDKParams(Collections.singletonMap("37_AppID", "1001"));
        params.put("bad", "x");
        assertEquals(1001, params.getInt("37_AppID"));
        // A non-numeric value gives 0 from getInt but null from getLong; a missing key gives null
        // from getString.
        assertEquals(0, params.getInt("bad"));
        assertNull(params.getLong("bad"));
        assertNull(params.getString("none"));
    }
}
