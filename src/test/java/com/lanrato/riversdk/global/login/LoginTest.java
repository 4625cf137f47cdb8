/*
 * Runs the global SDK's login flows end to end against the local BackendServer under Robolectric:
 * guest, account, Google and automatic login, age and privacy consent, completion prompts,
 * binding, logout, custom dialogs and the tokens written to the log file. setUp starts the
 * backend, loads config and session, fixes the language to en-US and clears cached user info, so
 * each test begins from a known state. Asynchronous results reach the tests through the Result and
 * GameCallback holders, which await polls while idling the main looper. Screens the SDK starts for
 * a result are built by hand from their intents, and their results are handed to
 * GlobalLoginManager.onActivityResult as a game activity would do it.
 */
package com.lanrato.riversdk.global.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.global.dzgjp.R;
import com.lanrato.riversdk.common.log.file.LogFileManager;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.customdialog.CustomDialog;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.core.login.activity.SDKLoginActivity;
import com.lanrato.riversdk.core.login.model.LoginAccount;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.business.PrivacyManager;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.consent.AgeVerificationCallback;
import com.lanrato.riversdk.global.login.base.GlobalBaseLoginManager;
import com.lanrato.riversdk.global.login.base.GlobalBindManagerImpl;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.base.NormalLoginManager;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.login.view.GlobalLoginView;
import com.lanrato.riversdk.global.login.view.GlobalPrivacyDialog;
import com.lanrato.riversdk.global.login.view.RefusePrivacyDialog;
import com.lanrato.riversdk.global.login.view.VerifyEditText;
import com.lanrato.riversdk.global.model.GlobalUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Login, consent and binding as the game reaches them through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Activity activity;

    @Before
    public void setUp() {
        BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigManager.getInstance().loadConfig(activity, "com.lanrato.riversdk.core.config.SDKConfig");
        UserSession.getInstance().load(activity);
        // The language is fixed to en-US because the dialog tests find buttons and messages by
        // their English text.
        UserSession.getInstance().setLanguage("en-US");
        GlobalUserInfo.getInstance().init(activity);
        // Each test starts without user info cached by an earlier test.
        GlobalUserInfo.getInstance().clearCache();
    }

    @Test
    public void guestLoginReachesTheServerAndStoresTheAccount() throws Exception {
        Result result = new Result();
        // A guest login must send the configured gpid in a direct_login request. On success it
        // must mark the session logged in with the returned UID and save ANYNOMOUS_TYPE as the
        // account type.
        GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, result);
        Map<String, String> data = result.await();
        assertEquals(GameConfigManager.getInstance().getGpid(), last("direct_login").get("gpid"));
        assertEquals("ANYNOMOUS_TYPE", data.get("USER_TYPE"));
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertEquals(data.get("UID"), UserSession.getInstance().getUserId());
        assertEquals("ANYNOMOUS_TYPE", GlobalLoginDao.getInstance().getSavedUserType(activity));
    }

    /** USER_MODE "1" logs in with NormalLoginManager. */
    @Test
    public void accountLoginOffersAResetAfterWrongPasswordsAndSavesTheAccountForTheLoginScreen() throws Exception {
        // The account is first registered with secret1 and then logged in with the wrong secret2,
        // MAX_LOGIN_FAIL_COUNT times.
        DataBundle bundle = new DataBundle();
        bundle.putStringData("LOGIN_USERNAME", "player@example");
        bundle.putStringData("LOGIN_PWD", "secret1");
        NormalLoginManager manager = new NormalLoginManager();
        Result registered = new Result();
        manager.register(activity, bundle, registered);
        registered.await();
        bundle.putStringData("LOGIN_PWD", "secret2");
        // Each attempt waits for its own failure before the next one starts, because await polls
        // failed.error until it is set.
        for (int i = 0; i < GlobalLoginManager.MAX_LOGIN_FAIL_COUNT; i++) {
            Result failed = new Result();
            manager.login(activity, UserType.NORMAL_TYPE, bundle, failed);
            // The failure text is built by Result as "code msg", so it must begin with the
            // normal-login failure code followed by a space.
            assertTrue(await(() -> failed.error).startsWith(GlobalBaseLoginManager.ERROR_CODE_NORMAL_LOGIN_FAILED + " "));
        }
        // After the last failure the newest dialog must offer a password reset. The correct
        // password must then still log in, and the account and password must be saved for the
        // login screen.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Too many failed logins. Reset your password?"));
        bundle.putStringData("LOGIN_PWD", "secret1");
        Result result = new Result();
        manager.login(activity, UserType.NORMAL_TYPE, bundle, result);
        assertEquals("NORMAL_TYPE", result.await().get("USER_TYPE"));
        assertEquals("player@example", last("login/sdk_login").get("loginName"));
        LoginAccount saved = GlobalLoginDao.getInstance().getAccountList(activity).get(0);
        assertEquals("player@example", saved.getAccount());
        assertEquals("secret1", saved.getPwd());
    }

    @Test
    public void autoLoginSignsInAgainWithTheStoredAccountType() throws Exception {
        // With GOOGLE_TYPE saved, autoLogin must start GoogleActivity. Once its result is relayed,
        // the server must receive an idToken that begins with idtoken.gp.
        GlobalLoginDao.getInstance().setUserType(activity, UserType.GOOGLE_TYPE);
        Result result = new Result();
        GlobalLoginManager.getInstance().autoLogin(activity, result);
        runGoogleActivity();
        Map<String, String> data = result.await();
        assertEquals("GOOGLE_TYPE", data.get("USER_TYPE"));
        assertTrue(last("google/sdk_login").get("idToken").startsWith("idtoken.gp"));
        assertEquals(UserType.GOOGLE_TYPE, UserSession.getInstance().getUserType());
    }

    @Test
    public void ageCheckStopsUnderAgeAndPassesOnceOfAge() {
        // The age check runs with the session language set to ko-KR, and its button is still found
        // by the English text OK.
        UserSession.getInstance().setLanguage("ko-KR");
        // A one-element array records which answer the callback gave, because the anonymous class
        // can capture only effectively final locals.
        final String[] answer = new String[1];
        AgeVerificationCallback callback = new AgeVerificationCallback() {
            @Override
            public void satifyRequiredAge() {
                answer[0] = "ok";
            }

            @Override
            public void underRequiredAge() {
                answer[0] = "under";
            }
        };
        PrivacyManager.getInstance().checkRequiredAge(activity, callback);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_under_age)).setChecked(true);
        // The under-age path needs two OK clicks, the second on whatever dialog is newest after
        // the first, before underRequiredAge is reported.
        click(ShadowDialog.getLatestDialog(), "OK");
        click(ShadowDialog.getLatestDialog(), "OK");
        assertEquals("under", answer[0]);

        // After an under-age answer, a new check shows a dialog again instead of answering at
        // once.
        PrivacyManager.getInstance().checkRequiredAge(activity, callback);
        // confirming with no choice keeps the dialog open and answers nothing
        click(ShadowDialog.getLatestDialog(), "OK");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("under", answer[0]);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_above_age)).setChecked(true);
        click(ShadowDialog.getLatestDialog(), "OK");
        assertEquals("ok", answer[0]);
        // Once the player has confirmed being of age, a further check must answer
        // satifyRequiredAge immediately and open no dialog, so the latest dialog is still the same
        // object.
        Dialog ageDialog = ShadowDialog.getLatestDialog();
        answer[0] = null;
        PrivacyManager.getInstance().checkRequiredAge(activity, callback);
        assertEquals("ok", answer[0]);
        assertTrue(ageDialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoLoginWaitsForPrivacyConsent() throws Exception {
        // Saving privacy rule 1 makes sqSDKAutoLogin show the privacy dialog first. The
        // direct_login count taken here proves that exactly one request is sent, and only after
        // acceptance.
        GlobalLoginDao.getInstance().savePrivacyRule(activity, 1);
        int sent = BackendServer.requests("direct_login").size();
        GameCallback game = new GameCallback();
        GlobalSDKApi api = new GlobalSDKApi();
        api.sqSDKAutoLogin(activity, game);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GlobalPrivacyDialog);
        // Decline leads to a refuse dialog and records no consent. Back returns to the privacy
        // dialog, and Accept records consent and lets the auto login finish.
        click(ShadowDialog.getLatestDialog(), "Decline");
        assertTrue(ShadowDialog.getLatestDialog() instanceof RefusePrivacyDialog);
        assertFalse(GlobalLoginDao.getInstance().isPrivacyAccepted(activity));

        click(ShadowDialog.getLatestDialog(), "Back");
        assertTrue(ShadowDialog.getLatestDialog() instanceof GlobalPrivacyDialog);
        click(ShadowDialog.getLatestDialog(), "Accept");
        // The game's callback must receive code 1 and a userId equal to the session's user id.
        Map<String, String> data = await(game);
        assertTrue(GlobalLoginDao.getInstance().isPrivacyAccepted(activity));
        assertEquals(sent + 1, BackendServer.requests("direct_login").size());
        assertEquals(UserSession.getInstance().getUserId(), data.get("userId"));
    }

    @Test
    public void loginOfAnAccountToCompleteIsFollowedByThePrompt() throws Exception {
        // A guest login first obtains a UID, and then the backend flags that account as needing
        // completion. The finally block clears the flag so that later tests see a normal account.
        Result first = new Result();
        GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, first);
        String uid = first.await().get("UID");
        BackendServer.setNeedComplete(uid, true);
        try {
            GameCallback game = new GameCallback();
            // A second guest login through the API must show the completion prompt once the game
            // has its result.
            new GlobalSDKApi().sqSDKGuestLogin(activity, game);
            await(game);
            assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please complete your account information."));

            // a login on the login screen: its result reaches the game activity
            new NormalLoginManager().presentLoginView(activity);
            // The login screen is started for a result, and its first third-party button is
            // clicked. When the screen finishes, its result code and intent are relayed as the
            // game activity would relay them, and the prompt must appear again.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            SDKLoginActivity screen = Robolectric.buildActivity(SDKLoginActivity.class, started.intent).setup().get();
            screen.getWindow().getDecorView().findViewWithTag(GlobalLoginView.TAG).findViewById(R.id.ll_third_login)
                    .findViewById(R.id.rl_login).performClick();
            await(() -> screen.isFinishing() ? true : null);
            GlobalLoginManager.getInstance().onActivityResult(activity, started.requestCode,
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please complete your account information."));
        } finally {
            BackendServer.setNeedComplete(uid, false);
        }
    }

    @Test
    public void bindAndUnbindAGoogleAccount() throws Exception {
        // Binding starts from a logged-in guest.
        Result login = new Result();
        GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, login);
        login.await();

        Result bind = new Result();
        GlobalBindManagerImpl.getInstance().bindAccount(activity, UserType.GOOGLE_TYPE, bind);
        // Binding takes two GoogleActivity rounds, each result relayed in turn, before the bind
        // result arrives with IS_BIND_GP "1".
        runGoogleActivity();
        runGoogleActivity();
        assertEquals("1", bind.await().get("IS_BIND_GP"));
        // The bind request must carry the session's uid, and the saved Google bind state must
        // become "1".
        assertEquals(UserSession.getInstance().getUserId(), last("google/sdk_bind").get("uid"));
        assertEquals("1", GlobalLoginDao.getInstance().getGpBindState(activity));

        Result unbind = new Result();
        GlobalBindManagerImpl.getInstance().unbindAccount(activity, UserType.GOOGLE_TYPE, unbind);
        // Unbinding takes one GoogleActivity round. Its result sets IS_BIND_GP and the saved state
        // back to "0" and reports ISLOGOUT "0".
        runGoogleActivity();
        Map<String, String> data = unbind.await();
        assertEquals("0", data.get("IS_BIND_GP"));
        assertEquals("0", data.get("ISLOGOUT"));
        assertEquals("0", GlobalLoginDao.getInstance().getGpBindState(activity));
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        Result login = new Result();
        GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, login);
        login.await();

        Result logout = new Result();
        // After logout the session must hold an empty user id, and the saved account type must
        // read NULL_TYPE.
        GlobalLoginManager.getInstance().logout(activity, UserType.ANYNOMOUS_TYPE, logout);
        logout.await();
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals("", UserSession.getInstance().getUserId());
        assertEquals("NULL_TYPE", GlobalLoginDao.getInstance().getSavedUserType(activity));
    }

    /** Under custom dialog rule 1 the server's dialog follows a login on the screen. */
    @Test
    public void loginViewListsTheConfiguredLoginTypesAndLogsInThenTheCustomDialogFollows() throws Exception {
        // The getInfo count taken before the login must rise by exactly one by the time a
        // CustomDialog is showing.
        CustomDialogManager.setRule(activity, CustomDialogManager.RULE_TYPE_ONE);
        // BASE_URL is a static field, so this value stays in place for later tests in the same
        // process.
        ApiConstants.BASE_URL = GlobalConfig.getBaseUrl(); // as the SDK's init tasks set it
        int asked = BackendServer.requests("sdkDialog/getInfo").size();
        GameCallback game = new GameCallback();
        // The game's LOGIN callback is registered, so the screen's guest login can report its
        // userType to it.
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.LOGIN, game);
        new NormalLoginManager().presentLoginView(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SDKLoginActivity screen = Robolectric.buildActivity(SDKLoginActivity.class, started.intent).setup().get();
        View loginView = screen.getWindow().getDecorView().findViewWithTag(GlobalLoginView.TAG);
        ViewGroup buttons = loginView.findViewById(R.id.ll_third_login);
        // The configured login types must appear as two buttons, Guest first and then Google.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Guest", ((TextView) buttons.getChildAt(0).findViewById(R.id.tv_login_app_name)).getText().toString());
        assertEquals("Google", ((TextView) buttons.getChildAt(1).findViewById(R.id.tv_login_app_name)).getText().toString());

        buttons.getChildAt(0).findViewById(R.id.rl_login).performClick();
        assertEquals("ANYNOMOUS_TYPE", await(game).get("userType"));
        // The screen finishes after reporting its login, and relaying its result is the step that
        // leads to the custom dialog.
        await(() -> screen.isFinishing() ? true : null);
        GlobalLoginManager.getInstance().onActivityResult(activity, started.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog ? true : null);
        assertEquals(asked + 1, BackendServer.requests("sdkDialog/getInfo").size());
    }

    /** Runs the GoogleActivity the SDK started and hands its result back as the game's activity would. */
    private void runGoogleActivity() {
        // Idling first runs any posted start of GoogleActivity. The activity must then have
        // finished during its own setup and the idle that follows.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleActivity.class.getName(), started.intent.getComponent().getClassName());
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, started.intent).setup().get();
        idle();
        assertTrue(google.isFinishing());
        // The request code of the original start is passed back together with the finished
        // activity's result code and intent.
        GlobalLoginManager.getInstance().onActivityResult(activity, started.requestCode,
                shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
    }

    /**
     * Finds a view in the dialog by its exact text and fails with that text as the message if
     * there is none. It then clicks the view and idles the looper, so a follow-up dialog can
     * appear before the caller reads getLatestDialog.
     */
    private static void click(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text equals the
     * string, or null when nothing matches. contentEquals compares against any CharSequence, so a
     * styled label also matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fails with the path as the message when the backend recorded no request for it; otherwise
     * returns the newest request.
     */
    private static Map<String, String> last(String path) {
        List<Map<String, String>> list = BackendServer.requests(path);
        assertFalse(path, list.isEmpty());
        return list.get(list.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the probe every 10 ms, idling the main looper between tries, until it returns
     * non-null. After 10 seconds fail throws, so the trailing return null is not reached.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (T value = probe.call(); System.currentTimeMillis() < end; value = probe.call()) {
            if (value != null) {
                return value;
            }
            idle();
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /**
     * Callback as the game sees it. It requires result code 1 and keeps the data; as a Callable it
     * returns null until then, so await(game) waits for the result.
     */
    private static class GameCallback extends SDKCallback implements Callable<Map<String, String>> {
        Map<String, String> data;

        @Override
        public void onResult(int code, Map<String, String> data) {
            assertEquals(1, code);
            this.data = data;
        }

        @Override
        public Map<String, String> call() {
            return data;
        }
    }

    /**
     * Holds a manager's result: either the success data or a failure string "code msg" from
     * onFailure or onError, which are treated alike.
     */
    private static class Result implements ResultCallback<Map<String, String>> {
        Map<String, String> data;
        String error;

        @Override
        public void onSuccess(int code, Map<String, String> data) {
            this.data = data;
        }

        @Override
        public void onFailure(int code, String msg) {
            error = code + " " + msg;
        }

        @Override
        public void onError(int code, String msg) {
            error = code + " " + msg;
        }

        /**
         * Waits until either field is set and then asserts that no error arrived, so a failed
         * login fails the test and shows the server's code and message.
         */
        Map<String, String> await() throws Exception {
            LoginTest.await(new Callable<Object>() {
                @Override
                public Object call() {
                    return data != null || error != null ? Boolean.TRUE : null;
                }
            });
            assertNull(error);
            return data;
        }
    }

    /** The login code's own lines in the SDK's log file (the network layer's aside) mask a login response's tokens, a cached replay's too. */
    @Test
    public void loginLogsMaskTheResponseTokens() throws Exception {
        // A guest login through the API yields the game token in sign and a login token in the
        // session; neither may appear in the checked log lines.
        GameCallback game = new GameCallback();
        new GlobalSDKApi().sqSDKGuestLogin(activity, game);
        String gameToken = await(game).get("sign");
        String loginToken = UserSession.getInstance().getLoginToken();
        // While the backend fails direct_login, a second guest login must still succeed with the
        // session's UID. The finally block restores the endpoint for later tests.
        BackendServer.setFailing("direct_login", true);
        try {
            Result replayed = new Result();
            GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, replayed);
            assertEquals(UserSession.getInstance().getUserId(), replayed.await().get("UID"));
        } finally {
            BackendServer.setFailing("direct_login", false);
        }
        // Each line in each log file, except the network layer's lines marked ":NetManager] ",
        // must contain neither token. An empty log directory fails the test first.
        File[] logs = new File(LogFileManager.getLogDir()).listFiles();
        assertTrue(logs.length > 0);
        for (File log : logs) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (!line.contains(":NetManager] ")) {
                    assertFalse(line, line.contains(gameToken) || line.contains(loginToken));
                }
            }
        }
    }

    @Test
    public void accountWithAHyphenIsListedWhole() throws Exception {
        // The hyphenated account must be stored whole with its password, before a second account
        // named "first" is registered.
        DataBundle bundle = new DataBundle();
        bundle.putStringData("LOGIN_USERNAME", "first-last@example");
        bundle.putStringData("LOGIN_PWD", "secret1");
        Result registered = new Result();
        new NormalLoginManager().register(activity, bundle, registered);
        registered.await();
        LoginAccount saved = GlobalLoginDao.getInstance().getAccountList(activity).get(0);
        assertEquals("first-last@example", saved.getAccount());
        assertEquals("secret1", saved.getPwd());
        // An account named like the first's part before its hyphen is a second entry.
        bundle.putStringData("LOGIN_USERNAME", "first");
        Result second = new Result();
        new NormalLoginManager().register(activity, bundle, second);
        second.await();
        assertEquals(2, GlobalLoginDao.getInstance().getAccountList(activity).size());
    }

    @Test
    public void inputRowMadeInCodeReadsItsText() {
        // A VerifyEditText built in code rather than from a layout must return its text from
        // getText with the surrounding spaces trimmed.
        VerifyEditText row = new VerifyEditText(activity);
        row.setText(" player@example ");
        assertEquals("player@example", row.getText());
    }
}
