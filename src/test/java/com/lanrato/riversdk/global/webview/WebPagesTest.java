package com.lanrato.riversdk.global.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.global.dzgjp.R;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.constant.SdkKeys;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.webveiew.SDKWebView;
import com.lanrato.riversdk.core.webveiew.SDKWebViewClient;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.core.webveiew.manager.WebViewCacheInterceptorInst;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil.WebType;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;
import com.lanrato.riversdk.global.webview.view.GlobalWebContentView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private Application app;
    private Activity game;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GameConfigManager.getInstance().loadConfig(app, "com.lanrato.riversdk.core.config.SDKConfig");
        UserSession.getInstance().saveLoginInfo(app, UserType.GOOGLE_TYPE, new JSONObject()
                .put(SdkKeys.UID_KEY, "u100").put(SdkKeys.LOGIN_ACCOUNT_KEY, "MVFN:gamer")
                .put(SdkKeys.LOGIN_TOKEN_KEY, "tok9").put(SdkKeys.TIMESTAMP_KEY, "1700000000"));
        UserSession.getInstance().setRoleInfo("s1", "r1", "Hero", "9");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW, new ShowViewCallback() {
            @Override
            public void onViewShow() {
                events.add("show");
            }

            @Override
            public void onViewDismiss() {
                events.add("dismiss");
            }
        });
    }

    @Test
    public void userCenterUrlsCarryTheSignedSession() {
        String url = WebViewLauncher.buildWebUrl(game, WebType.ACCOUNT, null);
        assertTrue(url, url.startsWith(GlobalConfig.getPlatformBaseUrl() + "platform/passport.html#/home?"));
        Uri query = query(url);
        assertEquals("u100", query.getQueryParameter("loginUID"));
        assertEquals("tok9", query.getQueryParameter("loginSign"));
        assertEquals("gamer", query.getQueryParameter("userName"));
        assertEquals("MVFN:gamer", query.getQueryParameter("loginAccount"));
        assertEquals("2", query.getQueryParameter("originUserType"));
        assertEquals("r1", query.getQueryParameter("roleId"));

        // The float menu's user center goes through dirLogin, signed over uid, token, game code,
        // timestamp and secret; the page itself travels in "forward".
        Bundle menu = new Bundle();
        menu.putString("url", "https://gpassport.examplestudio.example/platform/passport.html#/home");
        String signed = WebViewLauncher.buildWebUrl(game, WebType.FLOATVIEW_MENU, menu);
        assertTrue(signed, signed.startsWith(GlobalConfig.getUserBaseUrl() + "login/dirLogin?"));
        Uri dirLogin = query(signed);
        String gameCode = GameConfigManager.getInstance().getConfig().getStringData("GAMECODE");
        String secret = GameConfigManager.getInstance().getConfig().getStringData("SECRETKEY");
        assertEquals(SignUtils.sign("u100" + "tok9" + gameCode + dirLogin.getQueryParameter("timeStamp") + secret),
                dirLogin.getQueryParameter("sign"));
        String forward = dirLogin.getQueryParameter("forward");
        assertTrue(forward, forward.startsWith(menu.getString("url") + "?"));
        assertEquals("u100", query(forward).getQueryParameter("loginUID"));
    }

    @Test
    public void webScreenOpensThePageAndReportsShowAndDismiss() {
        WebViewLauncher.openWebView(game, WebType.ACCOUNT, null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        assertTrue(screen.get().findViewById(android.R.id.content) instanceof ViewGroup);
        assertTrue(((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0) instanceof GlobalWebContentView);
        assertEquals(intent.getStringExtra("URL"), shadowOf(webViewOf(screen.get())).getLastLoadedUrl());
        assertEquals("[show]", events.toString());

        screen.pause().stop().destroy();
        assertEquals("[show, dismiss]", events.toString());
    }

    @Test
    public void pageBridgeCallsReachTheirHandlers() throws Exception {
        WebViewLauncher.openUrl(game, GlobalConfig.getPlatformBaseUrl() + "platform/support.html");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        Object sdkCtrl = shadowOf(webView).getJavascriptInterface("sdkCtrl");

        callFromPage(sdkCtrl, "copyText", "{\"content\":\"abc\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        callFromPage(sdkCtrl, "initPageInfo", "{\"callback\":\"onInit\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("javascript:onInit({") && reply.contains("\"result\":\"1\""));

        callFromPage(sdkCtrl, "closeWebview", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listedResourcesAreServedFromTheCache() throws Exception {
        BackendServer.start();
        WebViewCacheInterceptorInst.getInstance().init(app, "global", GlobalWebviewInterceptor.class);
        String css = "https://gabres.examplestudio.example/static/sdk.css";
        SDKWebViewClient client = new SDKWebViewClient(app);
        WebResourceResponse response = null;
        for (int i = 0; i < 100 && response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            response = client.shouldInterceptRequest(null, css + "?v=2");
        }
        assertNotNull("not cached", response);
        assertEquals("text/css", response.getMimeType());
        assertEquals(BackendServer.staticFile("static/sdk.css"), read(response.getData()));
        assertNull(client.shouldInterceptRequest(null, "https://gabres.examplestudio.example/static/other.css"));
    }

    @Test
    public void emptyUrlOpensNothingAndAFailedLoadIsReported() {
        WebViewLauncher.openUrl(game, "");
        assertNull(shadowOf(game).getNextStartedActivity());

        String badLink = "https://nowhere.invalid/page.html";
        WebViewLauncher.openUrl(game, badLink);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SDKWebView webView = webViewOf(screen);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", badLink);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            reported |= item.msg.contains("load_error") && item.msg.contains(badLink);
        }
        assertTrue("load error not reported", reported);
    }

    private static SDKWebView webViewOf(Activity screen) {
        return (SDKWebView) ((ViewGroup) screen.findViewById(R.id.fl_webview_container)).getChildAt(0);
    }

    /** Calls a bridge method the way a page does: only @JavascriptInterface methods are reachable. */
    private static void callFromPage(Object bridge, String name, String json) throws Exception {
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
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
