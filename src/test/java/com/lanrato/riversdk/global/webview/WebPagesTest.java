/*
 * Drives the global SDK's web screens under Robolectric, from the API calls that build their URLs
 * to the WebViewActivity that loads them, the page bridge, the request cache, SSL handling, the
 * web view pool and the file chooser. setUp starts the backend, loads the game config and session,
 * and finishes a guest login, so every URL can carry a live session. Robolectric only records
 * started activities, so each test takes the intent the game started and builds that screen
 * itself. idle and await run the main looper so that results posted to it arrive. tearDown clears
 * the SWITCH and WEBVIEW callbacks tests register on the shared SDKCallbackInstance.
 */
package com.lanrato.riversdk.global.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.global.dzgjp.R;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.api.SDKApiBase;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.webveiew.FileChooserWebChromeClient;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.SDKWebViewClient;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.webview.view.GlobalWebContentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The SDK's web pages as the game opens them: user center, FAQ, links, the page bridge and the cache. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private Activity game;
    private SDKApiBase api;
    /**
     * Holds pageCallback's show and dismiss calls in order, so a test can compare the whole
     * sequence as one string such as [show, dismiss].
     */
    private final List<String> events = new ArrayList<>();
    private final ShowViewCallback pageCallback = new ShowViewCallback() {
        @Override
        public void onViewShow() {
            events.add("show");
        }

        @Override
        public void onViewDismiss() {
            events.add("dismiss");
        }
    };

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The config is loaded before the session and the API. The FAQ test later reads GAMECODE
        // and SECRETKEY from this same config.
        GameConfigManager.getInstance().loadConfig(game, "com.lanrato.riversdk.core.config.SDKConfig");
        UserSession.getInstance().load(game);
        UserSession.getInstance().setLanguage("en-US");
        api = (SDKApiBase) RiverSDKApi.getInstance("global");
        final GameCallback login = new GameCallback();
        // The guest login finishes asynchronously. await polls the callback for up to 10 seconds,
        // so every test starts with a logged-in user id and token.
        api.sqSDKGuestLogin(game, login);
        await(login);
    }

    @After
    public void tearDown() {
        // SDKCallbackInstance is a singleton that lives across tests, so callbacks a test
        // registered are removed here before the next test runs.
        SDKCallbackInstance.getInstance().removeCallback(SDKCallbackInstance.SDKCallbackType.SWITCH);
        SDKCallbackInstance.getInstance().removeCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW);
    }

    @Test
    public void userCenterOpensWithTheSessionAndReportsShowAndDismiss() {
        api.sqSDKPresentUserCenterView(game, pageCallback);
        // Robolectric records the intent instead of launching the screen. The URL the API built is
        // read from its extra.
        Intent intent = shadowOf(game).getNextStartedActivity();
        String url = intent.getStringExtra(WebViewActivity.URL);
        assertTrue(url, url.startsWith(GlobalConfig.getPlatformBaseUrl() + "platform/passport.html#/home?"));
        // query re-roots the part after the first ? because that ? lies inside the #/home
        // fragment, where Uri would not parse parameters.
        Uri query = query(url);
        assertEquals(UserSession.getInstance().getUserId(), query.getQueryParameter("loginUID"));
        assertEquals(UserSession.getInstance().getLoginToken(), query.getQueryParameter("loginSign"));
        assertEquals(UserSession.getInstance().getLoginName(), query.getQueryParameter("loginAccount"));
        assertEquals("4", query.getQueryParameter("originUserType"));

        // Building the screen from the same intent runs create, start and resume. That must load
        // exactly the URL from the extra and report onViewShow once.
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GlobalWebContentView);
        assertEquals(url, shadowOf(webViewOf(screen.get())).getLastLoadedUrl());
        assertEquals("[show]", events.toString());
        // Only destroying the screen reports dismiss. After it, events holds both entries in call
        // order.
        screen.pause().stop().destroy();
        assertEquals("[show, dismiss]", events.toString());
    }

    @Test
    public void faqOpensThroughASignedDirLogin() {
        api.sqSDKPresentFAQView(game, pageCallback);
        String url = shadowOf(game).getNextStartedActivity().getStringExtra(WebViewActivity.URL);
        assertTrue(url, url.startsWith(GlobalConfig.getUserBaseUrl() + "login/dirLogin?"));
        Uri dirLogin = query(url);
        String gameCode = GameConfigManager.getInstance().getConfig().getStringData("GAMECODE");
        String secret = GameConfigManager.getInstance().getConfig().getStringData("SECRETKEY");
        UserSession session = UserSession.getInstance();
        // The expected sign is SignUtils.sign over login UID, login token, game code, timeStamp
        // and secret key, joined in that order. The timestamp is taken from the URL itself because
        // it is set when the call runs.
        assertEquals(SignUtils.sign(session.getLoginUid() + session.getLoginToken() + gameCode
                + dirLogin.getQueryParameter("timeStamp") + secret), dirLogin.getQueryParameter("sign"));
        // The dirLogin URL carries the real FAQ page as its forward parameter. That page has its
        // own query, which is parsed again to check loginUID.
        String forward = dirLogin.getQueryParameter("forward");
        assertTrue(forward, forward.startsWith(GlobalConfig.getPlatformBaseUrl() + "platform/support.html#/mylist?"));
        assertEquals(session.getLoginUid(), query(forward).getQueryParameter("loginUID"));
    }

    @Test
    public void pageBridgeCallsReachTheirHandlers() throws Exception {
        final GameCallback switched = new GameCallback();
        // Registered before the switch so that the login manager's result reaches this
        // GameCallback through SDKCallbackInstance.
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.SWITCH, switched);
        api.sqSDKPresentUserCenterView(game, pageCallback);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        final SDKWebView webView = webViewOf(screen);
        // Pages reach the bridge under the name sdkCtrl. Each call below goes through
        // callFromPage, which also proves the method is exposed to JavaScript.
        Object sdkCtrl = shadowOf(webView).getJavascriptInterface("sdkCtrl");

        callFromPage(sdkCtrl, "copyText", "{\"content\":\"abc\"}");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // initPageInfo answers by evaluating javascript:onInit({...}) on the web view. idle runs
        // that posted evaluation before the last script is read, and result 1 marks success.
        callFromPage(sdkCtrl, "initPageInfo", "{\"callback\":\"onInit\"}");
        idle();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("javascript:onInit({") && reply.contains("\"result\":\"1\""));

        // Switching to Google runs the sign-out and sign-in screens over the page; their results
        // come back through the web screen to the login manager.
        String guest = UserSession.getInstance().getUserId();
        callFromPage(sdkCtrl, "switchAccount", "{\"type\":\"gp\",\"callback\":\"onSwitch\"}");
        // Two rounds, one per Google screen. runGoogleActivity waits for each one to be started
        // before running it, so the second is handled only after the first result is back.
        for (int i = 0; i < 2; i++) {
            runGoogleActivity(screen);
        }
        Map<String, String> account = await(switched);
        assertEquals("GOOGLE_TYPE", account.get("userType"));
        // The switched account must have a new user id, not the guest id that setUp logged in.
        assertTrue(account.get("userId") + " was " + guest, !guest.equals(account.get("userId")));
        // Other scripts may be evaluated first, so the probe returns null until the last evaluated
        // script is the onSwitch call.
        String switchReply = await(new Callable<String>() {
            @Override
            public String call() {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                return js.startsWith("javascript:onSwitch(") ? js : null;
            }
        });
        assertTrue(switchReply, switchReply.contains("\"result\":\"1\""));

        // closeWebview must finish the screen once the looper has run what the bridge posted.
        callFromPage(sdkCtrl, "closeWebview", "{}");
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listedResourcesAreServedFromTheCache() throws Exception {
        // The interceptor is registered for "global" before the client is created, so the client
        // below serves the listed resources from the cache.
        api.initWebInterceptor(game, "global", GlobalWebviewInterceptor.class);
        final String css = "https://gabres.examplestudio.example/static/sdk.css";
        final SDKWebViewClient client = new SDKWebViewClient(game);
        // Polled with await because the client returns null while it has no response. The ?v=2
        // query shows that a versioned URL still matches the listed file.
        WebResourceResponse response = await(new Callable<WebResourceResponse>() {
            @Override
            public WebResourceResponse call() {
                return client.shouldInterceptRequest(null, css + "?v=2");
            }
        });
        assertEquals("text/css", response.getMimeType());
        assertEquals(BackendServer.staticFile("static/sdk.css"), read(response.getData()));
        // A path that is not on the list gets null, and with null the web view loads the request
        // itself.
        assertNull(client.shouldInterceptRequest(null, "https://gabres.examplestudio.example/static/other.css"));
    }

    @Test
    public void emptyLinkOpensNothingAndAFailedLoadIsReported() {
        // An empty link must start no screen at all, even after the looper has run.
        api.sqSDKOpenLink(game, "", pageCallback);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        String badLink = "https://nowhere.invalid/page.html";
        api.sqSDKOpenLink(game, badLink, pageCallback);
        idle();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        // The error is injected through the client the screen installed, using the host-lookup
        // code of a name that does not resolve. The client must log a load_error naming the failed
        // URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", badLink);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // |= keeps reported true once any FirebaseAnalytics line mentions both load_error and
            // the link.
            reported |= item.msg.contains("load_error") && item.msg.contains(badLink);
        }
        assertTrue("load error not reported", reported);
    }

    /** Runs the GoogleActivity the screen started and hands its result back to the screen. */
    private static void runGoogleActivity(Activity screen) throws Exception {
        final ShadowActivity shadow = shadowOf(screen);
        // Waits for the screen to start an activity for result. The request code recorded here is
        // what the screen expects back.
        ShadowActivity.IntentForResult started = await(new Callable<ShadowActivity.IntentForResult>() {
            @Override
            public ShadowActivity.IntentForResult call() {
                return shadow.getNextStartedActivityForResult();
            }
        });
        assertEquals(GoogleActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building GoogleActivity runs it up to its result. idle lets it finish work it posted to
        // the main looper.
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, started.intent).setup().get();
        idle();
        // onActivityResult is protected, so reflection delivers GoogleActivity's result code and
        // intent with the original request code, as Android would when the child finishes.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", from(int.class, started.requestCode),
                from(int.class, shadowOf(google).getResultCode()), from(Intent.class, shadowOf(google).getResultIntent()));
    }

    private static SDKWebView webViewOf(Activity screen) {
        // The SDK web view is the first child of fl_webview_container, and every test reaches it
        // through this layout.
        return (SDKWebView) ((ViewGroup) screen.findViewById(R.id.fl_webview_container)).getChildAt(0);
    }

    /** Calls a bridge method the way a page does: only @JavascriptInterface methods are reachable. */
    private static void callFromPage(Object bridge, String name, String json) throws Exception {
        // getMethod finds only public methods taking one String. A missing name throws
        // NoSuchMethodException and fails the test.
        Method method = bridge.getClass().getMethod(name, String.class);
        assertTrue(name + " is not reachable from the page", method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(bridge, json);
    }

    private static Uri query(String url) {
        return Uri.parse("q://x?" + url.substring(url.indexOf('?') + 1));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void idle() {
        // Runs every task on the main looper that is due at the current clock time, without
        // advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls probe every 20 ms for up to 10 seconds and idles the main looper before each try, so
     * replies posted there can run. The first non-null value is returned, and a timeout fails the
     * test.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        // fail throws an AssertionError, so this line is never reached. It is there only because
        // the method must return a value.
        return null;
    }

    private static Map<String, String> await(GameCallback callback) throws Exception {
        // The cast selects the Callable overload. Without it, this call would resolve to this same
        // method and recurse.
        return await((Callable<Map<String, String>>) callback);
    }

    /**
     * Both an SDK callback and an await probe. onResult stores data and call returns it, so await
     * returns the data once onResult has run and gets null before that.
     */
    private static class GameCallback extends SDKCallback implements Callable<Map<String, String>> {
        private Map<String, String> data;

        @Override
        public void onResult(int code, Map<String, String> data) {
            // Any result code other than 1 fails the test inside the callback.
            assertEquals(1, code);
            this.data = data;
        }

        @Override
        public Map<String, String> call() {
            return data;
        }
    }

    @Test
    public void pageInfoCarriesNoPassword() throws Exception {
        // A password set in the session must not appear anywhere in the script that answers
        // initPageInfo.
        UserSession.getInstance().setLoginPwd("pw-in-session");
        api.sqSDKPresentUserCenterView(game, pageCallback);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        callFromPage(shadowOf(webView).getJavascriptInterface("sdkCtrl"), "initPageInfo", "{\"callback\":\"onInit\"}");
        idle();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("javascript:onInit({") && !reply.contains("pw-in-session"));
    }

    @Test
    public void pagesRefuseMixedContentAndCertificateErrors() {
        api.sqSDKPresentUserCenterView(game, pageCallback);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        // The screen's web view must never load http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Both dialog buttons are tried. Whichever button the user presses, the handler must be
        // cancelled and must never proceed.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Shadow.newInstanceOf creates the handler without calling its constructor.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            // The certificate's validity lies in the past, to match the SSL_EXPIRED error passed
            // with it.
            SslCertificate certificate = new SslCertificate("gpassport.examplestudio.example", "someone", "20200101000000Z", "20210101000000Z");
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                    new SslError(SslError.SSL_EXPIRED, certificate, "https://gpassport.examplestudio.example/"));
            // The client is expected to show an alert for the error. Clicking a button runs that
            // dialog's listener for the button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
            assertTrue(shadowOf(handler).wasCancelCalled());
            assertFalse(shadowOf(handler).wasProceedCalled());
        }
    }

    @Test
    public void aCustomWebViewClassThatCannotBeMadeStillGivesAWebViewAndItDestroysUnattached() {
        ((Deque<?>) ReflectionHelpers.getStaticField(WebViewPool.class, "pool")).clear();
        WebViewPool pool = WebViewPool.getInstance();
        // The finally block restores SDKWebView even if obtain throws, so later tests get the
        // normal class from the shared pool.
        pool.setWebViewClass(PlainContextWebView.class);
        SDKWebView webView;
        try {
            webView = pool.obtain(game);
        } finally {
            pool.setWebViewClass(SDKWebView.class);
        }
        // Whatever class obtain fell back to, the view's context must be a MutableContextWrapper
        // whose base is the game activity.
        assertEquals(game, ((MutableContextWrapper) webView.getContext()).getBaseContext());
        // The view was never attached to a window. Destroying it must still reach WebView.destroy.
        webView.onDestroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void fileChooserAnswersEachRequestOnceAndNoFileWhenNoneIsRead() {
        // With storage permission granted, the chooser can go straight to the picker without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        api.sqSDKPresentUserCenterView(game, pageCallback);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        // The screen installs this chooser as the web view's chrome client, and its results come
        // back through the screen's onActivityResult.
        FileChooserWebChromeClient chooser = (FileChooserWebChromeClient) shadowOf(webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();

        // The user cancels the picker; a later result answers nothing more.
        assertTrue(chooser.onShowFileChooser(webView, this.<Uri[]>answer("a", answers), null));
        resultTo(screen, 0, Activity.RESULT_CANCELED, null);
        // A second result, this time with request code 1, arrives after a was answered and must
        // answer nothing more.
        resultTo(screen, 1, Activity.RESULT_CANCELED, null);
        // The older chooser call: after a cancel the page can ask again.
        chooser.openFileChooser(this.<Uri>answer("b", answers));
        resultTo(screen, 0, Activity.RESULT_CANCELED, null);
        chooser.openFileChooser(this.<Uri>answer("c", answers));
        resultTo(screen, 0, Activity.RESULT_CANCELED, null);
        // A cloud photo that is no image: the page gets no file, once.
        Uri photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/-1/1/photo");
        // The registered stream holds three bytes that are not an image, so reading the photo
        // yields no file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        assertTrue(chooser.onShowFileChooser(webView, this.<Uri[]>answer("d", answers), null));
        resultTo(screen, 0, Activity.RESULT_OK, new Intent().setData(photo));
        // The cancel after d's answer must not call d again.
        resultTo(screen, 0, Activity.RESULT_CANCELED, null);
        // Each callback was answered exactly once. Every answer is plain null, with no array,
        // because a Uri[] answer would print as brackets.
        assertEquals("[a null, b null, c null, d null]", answers.toString());
    }

    private <T> ValueCallback<T> answer(final String name, final List<String> answers) {
        return new ValueCallback<T>() {
            @Override
            public void onReceiveValue(T value) {
                // Formats a Uri[] answer with Arrays.toString and any other value with
                // String.valueOf. A null value therefore prints as "null".
                answers.add(name + " " + (value instanceof Uri[] ? Arrays.toString((Uri[]) value) : value));
            }
        };
    }

    private static void resultTo(Activity screen, int requestCode, int resultCode, Intent data) {
        // onActivityResult is protected, so reflection feeds the chooser's request codes and
        // results to the screen.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", from(int.class, requestCode),
                from(int.class, resultCode), from(Intent.class, data));
    }

    /** A web view class without the constructor the pool calls. */
    public static class PlainContextWebView extends SDKWebView {
        /**
         * Only a Context constructor exists here. It wraps the given context in a
         * MutableContextWrapper before passing it to SDKWebView.
         */
        public PlainContextWebView(Context context) {
            super(new MutableContextWrapper(context));
        }
    }
}
