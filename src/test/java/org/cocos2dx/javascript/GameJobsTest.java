/*
 * Runs the game's U8 entry points end to end under Robolectric. Each test drives U8SDKMgr and then
 * checks the scripts the game received, the requests the backend recorded, and the screens or
 * dialogs that opened. setUp resets the billing result and the SDK's static fast-click time, then
 * counts existing custom_loss events. It launches the game through GameShellTest and waits until
 * init succeeded. tearDown undoes the backend settings tests change. Replies arrive asynchronously
 * on the main looper, so helpers note a count before an action and then await the first new entry
 * after it.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.GameShellTest.await;
import static org.cocos2dx.javascript.GameShellTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.global.dzgjp.R;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.customdialog.CustomDialog;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.popup.PopupManager;
import com.lanrato.riversdk.core.purchase.activity.GooglePlayV3Activity;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.popup.GlobalPopupHelper;

import org.cocos2dx.javascript.u8sdk.U8SDKMgr;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The game's U8 jobs from its static entry U8SDKMgr, through the channel plugins and the SDK to the backend stand-in,
 * asserting what comes back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * The %d is dataType. Tests use 8 to enter server 1001, which reaches add_server, and 9 to
     * send the custom event built from eventKey and eventValue.
     */
    private static final String ROLE = "{\"dataType\":%d,\"serverId\":\"1001\",\"serverName\":\"s1\",\"roleId\":\"r7\","
            + "\"roleName\":\"QSUyMEI=\",\"roleLevel\":\"12\",\"moneyNum\":\"0\",\"roleCreateTime\":\"0\",\"roleLevelUpTime\":\"0\","
            + "\"totalCoin\":\"0\",\"consumeCoin\":\"0\",\"itemConsumeTime\":\"0\",\"powerChangeTime\":\"0\","
            + "\"eventName\":\"custom_game\",\"eventKey\":\"stage\",\"eventValue\":\"3-1\"}";
    /**
     * The order sdkVip sends in the pay test. Its role fields match ROLE.
     */
    private static final String ORDER = "{\"orderId\":\"o1\",\"roleName\":\"QSUyMEI=\",\"productId\":\"gem_60\","
            + "\"serverId\":\"1001\",\"roleId\":\"r7\",\"roleLevel\":\"12\",\"mallId\":\"m9\"}";
    private static final String NEWS = "https://gsupport.examplestudio.example/news.html";
    /**
     * Tests that need other backend settings relaunch the game and replace this activity.
     */
    private AppActivity app;
    /**
     * Counted before launch, so the init test looks only at the custom_loss events this launch
     * added.
     */
    private int logoEvents;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Resets the billing client's paid setting for tests to null. The pay test relies on that
        // to see the purchase fail.
        BillingClient.setPaidForTests(null);
        // the SDK's guard against fast repeated logins is static, while each test's clock starts anew
        ReflectionHelpers.setStaticField(ActivityUtils.class, "lastClickTime", 0L);
        logoEvents = tracked("custom_loss").size();
        app = GameShellTest.launch();
        // a player who accepted the privacy terms before (the consent itself is LoginTest's)
        GlobalLoginDao.getInstance().savePrivacyAccepted(app, true);
        // init is done when U8 reported it to the game and the SDK has its server settings (sdkInit)
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("U8SDK")) {
                if (item.msg.startsWith("init result.code:1") && CustomDialogManager.getRule(app) == 1) {
                    return true;
                }
            }
            return null;
        });
    }

    @After
    public void tearDown() {
        // Backend settings survive between tests, so every value a test may change is set back
        // before the backend stops.
        BackendServer.setFailing("direct_login", false);
        BackendServer.setLatestVersion(null);
        BackendServer.setCustomDialogRule(1);
        BackendServer.stop();
    }

    @Test
    public void initReportsTheLogoEventsAndAsksForAnUpdate() throws Exception {
        // Waits for two custom_loss events past the baseline. Together they must contain
        // client_init and an event_value of 1.
        await(() -> tracked("custom_loss").size() >= logoEvents + 2 ? true : null);
        String data = tracked("custom_loss").subList(logoEvents, logoEvents + 2).toString();
        assertTrue(data, data.contains("client_init") && data.contains("\"event_value\":\"1\""));
        assertFalse(BackendServer.requests("startup_login_cv").isEmpty());
    }

    @Test
    public void initOfAnOlderVersionShowsTheUpdateNoticeThatOpensTheDownload() throws Exception {
        // A latest version of 9999 on the backend, set before a second launch, makes init find
        // this build out of date.
        BackendServer.setLatestVersion("9999");
        app = GameShellTest.launch();
        // Searches the decor view of every shown dialog for a view with the text Update now, and
        // polls until one appears.
        View button = await(() -> {
            ArrayList<View> found = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.getWindow().getDecorView().findViewsWithText(found, "Update now", View.FIND_VIEWS_WITH_TEXT);
            }
            return found.isEmpty() ? null : found.get(0);
        });
        button.performClick();
        // The click must start a VIEW intent whose download URL ends in the version the backend
        // reported.
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString(), download.getDataString().startsWith("https://gstore.examplestudio.example/") && download.getDataString().endsWith("/9999"));
    }

    @Test
    public void underRuleTwoTheCustomDialogComesOnEnteringAServerAndNotAfterLogin() throws Exception {
        BackendServer.setCustomDialogRule(2);
        app = GameShellTest.launch();
        // Waits until init stored rule 2 from the backend, then counts getInfo and showCallback
        // requests as a baseline.
        await(() -> CustomDialogManager.getRule(app) == 2 ? true : null);
        int asked = BackendServer.requests("sdkDialog/getInfo").size();
        int shown = BackendServer.requests("sdkDialog/showCallback").size();
        login();
        U8SDKMgr.submitExtraData(String.format(ROLE, 8));
        await(() -> BackendServer.requests("sdkDialog/showCallback").size() > shown ? true : null);
        // Exactly one getInfo request is added after the login and server entry, and it carries
        // the server id 1001.
        assertEquals(asked + 1, BackendServer.requests("sdkDialog/getInfo").size());
        assertEquals("1001", last("sdkDialog/getInfo").get("serverId"));
    }

    @Test
    public void loginGivesTheGameTheUserTheServerIssued() throws Exception {
        int logins = BackendServer.requests("direct_login").size();
        int dialogs = BackendServer.requests("sdkDialog/showCallback").size();
        String script = login();
        String uid = UserSession.getInstance().getUserId();
        assertEquals(logins + 1, BackendServer.requests("direct_login").size());
        assertTrue(script, script.startsWith("cc.loginReturn(\"" + uid + "\",\""));
        // Splitting cc.loginReturn("uid","token",... on quotes gives [cc.loginReturn(, uid, ",",
        // token, ...], so index 3 is the Base64 token. Its decoded text must name the same uid.
        String token = new String(Base64.decode(script.split("\"")[3], Base64.DEFAULT));
        assertTrue(token, token.contains("\"uid\":\"" + uid + "\""));
        // After the login reply, the last script is the report of the sdk_login_succeed event.
        assertEquals("cc.eventUploadReturn(\"sdk_login_succeed\",\"601\")", GameShellTest.lastScript());
        // the server's custom dialog follows the login (S29)
        await(() -> BackendServer.requests("sdkDialog/showCallback").size() > dialogs ? true : null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
    }

    @Test
    public void switchFromTheGameAndFromAPageLogsOutAndTheNextLoginGetsTheNewAccount() throws Exception {
        login();
        // Switching from the game must log out and tell the game through cc.logoutReturn.
        assertEquals("cc.logoutReturn()", call(U8SDKMgr::switchAccount, "cc.logoutReturn"));
        String guest = login();
        U8SDKMgr.showAccountCenter();
        // The account center screen is built from the intent the game started, so its bridge can
        // be reached.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        Object sdkCtrl = shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.fl_webview_container)).getChildAt(0))
                .getJavascriptInterface("sdkCtrl");
        // The page switches to another account by type mg with its code and password. This also
        // logs out on the game side.
        assertEquals("cc.logoutReturn()", call(() -> ReflectionHelpers.callInstanceMethod(sdkCtrl, "switchAccount",
                from(String.class, "{\"type\":\"mg\",\"extend\":\"code1\",\"pw\":\"pw1\",\"callback\":\"onSwitch\"}")), "cc.logoutReturn"));
        int logins = BackendServer.requests("direct_login").size() + BackendServer.requests("migrate_code").size();
        String switched = login();
        // The login after a page switch must send neither direct_login nor migrate_code again. It
        // uses the account the switch already obtained.
        assertEquals(logins, BackendServer.requests("direct_login").size() + BackendServer.requests("migrate_code").size());
        assertTrue(switched, switched.startsWith("cc.loginReturn(\"" + UserSession.getInstance().getUserId() + "\""));
        // The login reply differs from the guest login before the switch.
        assertFalse(switched.equals(guest));
    }

    @Test
    public void logoutEndsTheSdkSessionAndTellsTheGame() throws Exception {
        login();
        assertEquals("cc.logoutReturn()", call(() -> U8SDKMgr.logout(""), "cc.logoutReturn"));
        // The SDK session must be closed, not only the game told.
        assertFalse(UserSession.getInstance().isLogin());
    }

    @Test
    public void payFailsWhileTheStoreAnswersUnpaid() throws Exception {
        login();
        // The cc.pay prefix catches either pay result. The test itself builds the
        // GooglePlayV3Activity that sdkVip started.
        assertEquals("cc.payFailReturn(11)", call(() -> {
            U8SDKMgr.sdkVip(ORDER, "", "");
            Robolectric.buildActivity(GooglePlayV3Activity.class, started(GooglePlayV3Activity.class)).setup();
        }, "cc.pay"));
    }

    @Test
    public void userCenterFaqAndLinkOpenSdkWebScreens() throws Exception {
        login();
        U8SDKMgr.showAccountCenter();
        String center = url();
        assertTrue(center, center.contains("/platform/passport.html#/home?"));
        U8SDKMgr.faq();
        // The FAQ URL is decoded because the forward page inside it is percent-encoded.
        String faq = Uri.decode(url());
        assertTrue(faq, faq.contains("login/dirLogin?") && faq.contains("/platform/support.html#/mylist?"));
        U8SDKMgr.openLink(NEWS);
        String link = url();
        assertTrue(link, link.startsWith(NEWS));
    }

    @Test
    public void roleReportReachesAddServerAndEventsReachTracking() throws Exception {
        login();
        U8SDKMgr.submitExtraData(String.format(ROLE, 8));
        // last returns null until an add_server request exists, so await waits for the first one.
        Map<String, String> added = await(() -> last("add_server"));
        assertEquals("1001", added.get("gameServerId"));
        // The backend must receive the role name as A B.
        assertEquals("A B", added.get("roleName"));
        assertEquals(UserSession.getInstance().getUserId(), added.get("uid"));
        int events = tracked("custom_game").size();
        U8SDKMgr.submitExtraData(String.format(ROLE, 9));
        // The probe returns the entry at the old count, which is the first event added after this
        // submit.
        String event = await(() -> tracked("custom_game").size() > events ? tracked("custom_game").get(events) : null);
        assertEquals("{\"event_value\":\"3-1\",\"event_key\":\"stage\"}", event);
    }

    @Test
    public void notificationTapReachingTheGameIsCountedAndOpensItsPage() throws Exception {
        login();
        U8SDKMgr.submitExtraData(String.format(ROLE, 8));
        await(() -> last("add_server"));
        // A push tap that reaches the running game: SEND_ID is counted and FUNCTION_OPEN webview
        // opens FORWARD_LINK.
        app.onNewIntent(new Intent().putExtra("SEND_ID", "push42").putExtra("FUNCTION_OPEN", "webview")
                .putExtra("FORWARD_LINK", NEWS));
        assertEquals("push42", await(() -> last("game_message/open_times")).get("SEND_ID"));
        String page = Uri.decode(url());
        // The page opens through dirLogin, with the news link as the start of its forward URL.
        assertTrue(page, page.contains("login/dirLogin?") && page.contains("forward=" + NEWS + "?"));
    }

    @Test
    public void enterServerPopupPageOpensThePopupAndHidesItForTheDaysChosenOnIt() throws Exception {
        // a popup an earlier test of this JVM preloaded throttles the next one for 5 s
        Thread.sleep(PopupManager.MIN_SHOW_INTERVAL_MS);
        int preloads = tracked("preload_window").size();
        login();
        U8SDKMgr.submitExtraData(String.format(ROLE, 8));
        await(() -> tracked("preload_window").size() > preloads ? true : null);
        // the page preloaded on the application context, with the bridge it calls
        WebView page = WebViewPool.getInstance().acquire(app.getApplicationContext(), PopupManager.WEBVIEW_TAG);
        Object sdkCtrl = shadowOf(page).getJavascriptInterface("sdkCtrl");
        ReflectionHelpers.callInstanceMethod(sdkCtrl, "initPopupInfo", from(String.class, "{\"callback\":\"onPopup\"}"));
        idle();
        String info = shadowOf(page).getLastEvaluatedJavascript();
        // The popup info answer names the add_server trigger that caused the preload.
        assertTrue(info, info.startsWith("javascript:onPopup({") && info.contains("add_server"));

        // Finishing the popup page must open popup.html on a screen and count one show for today.
        ReflectionHelpers.callInstanceMethod(sdkCtrl, "onPopupWindowFinished", from(String.class, "{}"));
        assertTrue(url().contains("popup.html"));
        assertEquals(1, GlobalPopupHelper.getInstance().getShowCountToday(app));
        await(() -> tracked("show_window").isEmpty() ? null : true);

        // hidden for 2 days: the level_up popup is not preloaded, also once the 5 s throttle is over
        ReflectionHelpers.callInstanceMethod(sdkCtrl, "hideWindowWithinDays", from(String.class, "{\"checked\":1,\"days\":2}"));
        Thread.sleep(PopupManager.MIN_SHOW_INTERVAL_MS);
        U8SDKMgr.submitExtraData(String.format(ROLE, 9).replace("stage", "level_up"));
        idle();
        // Exactly one preload_window log, from the first popup. The level_up report did not
        // preload another.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(i -> i.msg.contains("preload_window")).count());
    }

    @Test
    public void quitGameAsksBeforeEnding() {
        U8SDKMgr.quitGame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ゲーム終了", shadowOf(dialog).getTitle().toString());
        // Confirming must close the dialog while the game activity stays running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(app.isFinishing());
    }

    /** The screen the game's call started, launched as Android would. */
    private Intent started(Class<?> screen) throws Exception {
        // Checks the game activity first, then the application, because the SDK may start screens
        // from either context. Polls until one has started something.
        Intent intent = await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> requests = BackendServer.requests(path);
        // Returns the newest request for the path, or null when there is none, so await keeps
        // polling.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    private String login() throws Exception {
        // a login within a second of the one before is dropped as a fast click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return call(() -> U8SDKMgr.login(""), "cc.loginReturn");
    }

    /** Runs a call of the game and returns the first script starting with prefix that it brings. */
    private static String call(Step game, String prefix) throws Exception {
        // Scripts already received before the call are skipped, so an earlier reply with the same
        // prefix cannot match.
        int mark = GameShellTest.scripts().size();
        game.run();
        return await(() -> {
            List<String> scripts = GameShellTest.scripts();
            for (String script : scripts.subList(mark, scripts.size())) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
            return null;
        });
    }

    private String url() throws Exception {
        return started(WebViewActivity.class).getStringExtra(WebViewActivity.URL);
    }

    /**
     * Returns the event_data of the tracked events with this name, in the order the backend
     * received them.
     */
    private static List<String> tracked(String eventName) {
        List<String> data = new ArrayList<>();
        for (Map<String, String> event : BackendServer.requests("events/track")) {
            if (eventName.equals(event.get("event_name"))) {
                data.add(event.get("event_data"));
            }
        }
        return data;
    }

    /**
     * Unlike Runnable, a step may throw checked exceptions, such as those from launching a screen.
     */
    private interface Step {
        void run() throws Exception;
    }
}
