/*
 * Robolectric tests for the SDK core. They cover TaskChain ordering across dependency
 * declarations, lookup by type in SDKCallbackInstance, GameConfigManager reading SDKConfig,
 * UserSession persistence, the full init reporting back to the game, the RiverSDKApi singleton,
 * and closing a CustomDialog. Work that runs on background executors or posts to the main looper
 * is driven by runUntil, which alternates short latch waits with idling the main looper.
 * GameConfigManager, UserSession and SDKCallbackInstance are reached through getInstance, so their
 * state is shared by every test in the process.
 */
package com.lanrato.riversdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance.SDKCallbackType;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.config.SDKConfig;
import com.lanrato.riversdk.core.customdialog.CustomDialog;
import com.lanrato.riversdk.core.executor.TaskExecutorHolder;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.ignite.TaskChain;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.global.GlobalSDKApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records its name in the shared log and counts down the shared latch, so the test gets both
     * the order in which tasks ran and a way to wait until all have run.
     */
    private static class Step extends SDKTask {
        final List<String> log;
        final CountDownLatch done;

        Step(String name, boolean ui, List<String> log, CountDownLatch done) {
            super(name, 0, ui);
            this.log = log;
            this.done = done;
        }

        @Override
        public void execute() {
            log.add(getTaskName());
            done.countDown();
        }
    }

    /**
     * Waits about 30 seconds at most, waking every 10 ms to run what is queued on the main looper,
     * because tasks posted there cannot run while the test thread blocks. The final assert fails
     * the test if the latch has not reached zero.
     */
    private static void runUntil(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, latch.getCount());
    }

    /** The graph GlobalSDKApi.sqSDKInit builds, and its onCreate chain waiting by name. */
    @Test
    public void taskChainRunsEachTaskAfterTheTasksItDependsOn() throws Exception {
        // A synchronized list, because tasks can add to it from different threads.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Eight counts, one per Step, including onCreate, which runs in its own chain.
        CountDownLatch done = new CountDownLatch(8);
        Step activity = new Step("t.activity", false, log, done);
        Step ad = new Step("t.ad", false, log, done);
        Step login = new Step("t.login", false, log, done);
        Step floatView = new Step("t.float", false, log, done);
        Step router = new Step("t.router", false, log, done);
        Step purchase = new Step("t.purchase", true, log, done);
        Step device = new Step("t.device", false, log, done);
        Step onCreate = new Step("t.onCreate", false, log, done);
        TaskChain chain = TaskExecutorHolder.getInstance().createTaskChain();
        chain.addTask(activity);
        chain.addTask(ad).dependsOn(activity);
        chain.addTask(login).dependsOn(activity);
        chain.addTask(floatView).dependsOn(ad);
        // An unknown name gives null, and passing that null to dependsOnAll must leave router
        // depending on activity alone, as deps below expects.
        SDKTask absent = chain.findTask("t.none");
        assertNull(absent);
        chain.addTask(router).dependsOnAll(activity, absent);
        chain.addTask(purchase).dependsOn(ad);
        chain.addTask(device).dependsOn(ad);
        // This chain waits on t.ad by name and is started before the main chain, so the lookup
        // happens while t.ad is still pending.
        TaskExecutorHolder.getInstance().createTaskChain().addTask(onCreate).dependsOnTaskNamed("t.ad").start();
        chain.start();
        runUntil(done);

        // Maps each task to the tasks that must appear earlier in log. The check compares indexOf
        // positions; for example, t.float must sit after t.ad.
        Map<String, String[]> deps = new HashMap<>();
        deps.put("t.ad", new String[]{"t.activity"});
        deps.put("t.login", new String[]{"t.activity"});
        deps.put("t.router", new String[]{"t.activity"});
        deps.put("t.float", new String[]{"t.ad"});
        deps.put("t.purchase", new String[]{"t.ad"});
        deps.put("t.device", new String[]{"t.ad"});
        deps.put("t.onCreate", new String[]{"t.ad"});
        assertEquals(8, log.size());
        for (Map.Entry<String, String[]> entry : deps.entrySet()) {
            for (String before : entry.getValue()) {
                assertTrue(entry.getKey() + " ran before " + before + ": " + log,
                        log.indexOf(before) < log.indexOf(entry.getKey()));
            }
        }
        // A finished task is no longer found by name, so later waits on it do not block.
        assertNull(chain.findTask("t.ad"));
    }

    @Test
    public void callbackInstanceHandsResultToCallbackOfItsType() {
        final List<String> got = new ArrayList<>();
        SDKCallback login = new SDKCallback() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                got.add("login " + code + " " + data.get("msg"));
            }
        };
        ShowViewCallback web = new ShowViewCallback() {
            @Override
            public void onViewShow() {
                got.add("web show");
            }

            @Override
            public void onViewDismiss() {
                got.add("web dismiss");
            }
        };
        SDKCallbackInstance callbacks = SDKCallbackInstance.getInstance();
        // Stores one callback with setCallback and the other with register, so both ways of
        // storing by type are exercised.
        callbacks.setCallback(SDKCallbackType.LOGIN, login);
        callbacks.register(SDKCallbackType.WEBVIEW, web);
        Map<String, String> data = new HashMap<>();
        data.put("msg", "ok");
        callbacks.getCallback(SDKCallbackType.LOGIN).onResult(1, data);
        callbacks.getCallback(SDKCallbackType.WEBVIEW).onViewShow();
        // removeCallback returns what it removed, after which hasCallback is false for that type;
        // a type that was never set gives null.
        assertSame(web, callbacks.removeCallback(SDKCallbackType.WEBVIEW));
        assertFalse(callbacks.hasCallback(SDKCallbackType.WEBVIEW));
        assertNull(callbacks.getCallback(SDKCallbackType.SWITCH));
        // Exactly two entries: onViewDismiss was never called, and each call reached the callback
        // stored for its own type.
        assertEquals("[login 1 ok, web show]", got.toString());
    }

    @Test
    public void gameConfigManagerReadsSdkConfigKeysWithDefaults() {
        GameConfigManager manager = GameConfigManager.getInstance();
        // Loads the config by class name. The values expected below come from that SDKConfig, and
        // unknown keys fall back to the given default.
        manager.loadConfig(context, "com.lanrato.riversdk.core.config.SDKConfig");
        DataMap config = manager.getConfig();
        assertEquals(new SDKConfig().GOOGLE_API_KEY, manager.getSdkConfig().getStringData("GOOGLE_API_KEY"));
        assertEquals("example", config.getStringData("RiverSDK.TLD", "x"));
        assertEquals("examplestudio", config.getStringData("RiverSDK.SLD", "x"));
        assertEquals("1", config.getStringData("PURCHASE_MODE", "2"));
        assertEquals("def", config.getStringData("NO_SUCH_KEY", "def"));
        // Without a default, a missing key gives null rather than an empty string.
        assertNull(config.getStringData("NO_SUCH_KEY"));
        assertTrue(config.getBoolData("RiverSDK.ShowFloatView", false));
        assertFalse(config.getBoolData("RiverSDK.CloseUpdate"));
        assertTrue(config.getBoolData("NO_SUCH_KEY", true));
        // A device id is available as soon as the config is loaded.
        assertFalse(manager.getDeviceId().isEmpty());
    }

    @Test
    public void userSessionPersistsWhatItIsGiven() throws Exception {
        UserSession session = UserSession.getInstance();
        session.init(context);
        JSONObject login = new JSONObject();
        login.put("UID", "u1");
        login.put("LOGIN_ACCOUNT", "acc");
        login.put("LOGIN_TOKEN", "lt");
        login.put("GAME_TOKEN", "gt");
        login.put("TIMESTAMP", "123");
        session.saveLoginInfo(context, UserType.FACEBOOK_TYPE, login);
        session.setRoleInfo("s1", "r1", "role", "9");
        session.setLanguageIso(7);
        session.setPreRegisterReward(true);

        // newSession builds a second instance and loads it from storage, so each assert proves the
        // value was persisted and not just held in memory.
        UserSession restored = newSession();
        assertTrue(restored.isLoggedIn());
        assertEquals("u1", restored.getUserId());
        assertEquals("acc", restored.getLoginAccount());
        assertEquals("lt", restored.getLoginToken());
        assertEquals("gt", restored.getGameToken());
        assertEquals("123", restored.getTimestamp());
        assertEquals(UserType.FACEBOOK_TYPE, restored.getUserType());
        assertEquals("s1", restored.getServerId());
        assertEquals("r1", restored.getRoleId());
        assertEquals(7, restored.getLanguageCode());
        assertTrue(restored.isFromPreRegisterCache());
        // The pre-register check holds only for the uid that was logged in, u1, and not for
        // another id.
        assertTrue(restored.isPreRegister("u1"));
        assertFalse(restored.isPreRegister("u2"));

        // Logging out clears the login fields, but the language code survives, as the asserts
        // below show.
        session.clearSession();
        UserSession afterLogout = newSession();
        assertFalse(afterLogout.isLoggedIn());
        assertEquals("", afterLogout.getUserId());
        assertEquals(7, afterLogout.getLanguageCode());
    }

    /** A session as a new process would have it. */
    private UserSession newSession() throws Exception {
        // getDeclaredConstructor with setAccessible reaches the non-public constructor and
        // bypasses getInstance, so the new object shares no in-memory state with the singleton.
        Constructor<UserSession> constructor = UserSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UserSession session = constructor.newInstance();
        session.load(context);
        return session;
    }

    @Test
    public void sdkInitRunsTheStartUpAndReportsInitToTheGame() throws Exception {
        // The application proxy is attached and created first, as the Application would do, before
        // sqSDKInit runs.
        RiverSDKApplicationProxy proxy = new RiverSDKApplicationProxy();
        proxy.onProxyAttachBaseContext(context);
        proxy.onProxyCreate();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> got = new ArrayList<>();
        final CountDownLatch reported = new CountDownLatch(1);
        RiverSDKApi.getInstance("global").sqSDKInit(activity, new SDKCallback() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                // Joins the result code and three data values into one string, so a single
                // equality check covers them all.
                got.add(code + " " + data.get("packageName") + " " + data.get("pid") + " " + data.get("device"));
                reported.countDown();
            }
        });
        runUntil(reported);
        GameConfigManager config = GameConfigManager.getInstance();
        // Expected: code 1, then the package name, the PRODUCTID config value and
        // GameConfigManager's device, all separated by spaces.
        assertEquals("[1 " + context.getPackageName() + " " + config.getConfig().getStringData("PRODUCTID")
                + " " + config.getDevice() + "]", got.toString());
    }

    @Test
    public void riverSdkApiGivesOneGlobalInstance() {
        RiverSDKApi api = RiverSDKApi.getInstance("global");
        assertTrue(api instanceof GlobalSDKApi);
        // The same key returns the same object, so state set through one call is seen by the next.
        assertSame(api, RiverSDKApi.getInstance("global"));
    }

    @Test
    public void customDialogWithoutParamsClosesOnConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With null params the dialog still shows, and the confirm button, found by resource name,
        // dismisses it.
        CustomDialog dialog = new CustomDialog(activity, null);
        dialog.show();
        dialog.findViewById(activity.getResources().getIdentifier("btn_confirm", "id", activity.getPackageName())).performClick();
        assertFalse(dialog.isShowing());
    }
}
