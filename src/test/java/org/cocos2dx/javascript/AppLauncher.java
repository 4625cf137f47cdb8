package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README: mvn -q test -Dtest=AppLauncher). Robolectric is the host: it launches the launcher
 * activity as Android would, then each screen that one starts, lets the main looper run, and prints the
 * screens that opened and the scripts that reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        List<String> screens = new ArrayList<>();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        while (next != null && screens.size() < 20) {
            ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
            if (info == null) {
                System.out.println("no screen for " + next);
                break;
            }
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Robolectric.buildActivity(screen, next).setup();
            screens.add(screen.getSimpleName());
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // the SDK's start-up talks to the backend stand-in; its answers come back on the main looper
        for (int i = 0; i < 100 && BackendServer.requests("events/track").toString().split("logo_display").length < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screens opened: " + screens);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("U8SDK")) {
            System.out.println("U8: " + item.msg);
        }
        for (Map<String, String> event : BackendServer.requests("events/track")) {
            System.out.println("event tracked by the backend: " + event.get("event_id") + " " + event.get("event_name") + " " + event.get("event_data"));
        }
        List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag("Cocos2dxJS");
        System.out.println("scripts the game received: " + scripts.size());
        for (ShadowLog.LogItem item : scripts) {
            System.out.println("  " + item.msg);
        }
    }
}
