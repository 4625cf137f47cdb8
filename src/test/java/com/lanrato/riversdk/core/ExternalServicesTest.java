/*
 * Robolectric tests that drive GlobalSDKApi against a local BackendServer and check what reaches
 * that server and the game. setUp starts the server, creates the application proxy, loads
 * SDKConfig and points the ApiConstants URLs at GlobalConfig's values before building an activity;
 * tearDown stops the server. The SDK finishes its work off the test thread, so tests poll with
 * await, which idles the main looper between checks. Recorded requests are read by path through
 * BackendServer.requests.
 */
package com.lanrato.riversdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.ad.AdManager;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.firebase.remoteconfig.RemoteConfigHelper;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.review.GameReviewManager;
import com.lanrato.riversdk.core.share.SocialType;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.firebase.GameRoleTracker;
import com.lanrato.riversdk.global.view.GlobalNoticePermDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Firebase, attribution, share and review: the outside services the SDK reports to.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalServicesTest {
    private Application app;
    private Activity activity;
    private GlobalSDKApi api;

    @Before
    public void setUp() {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        RiverSDKApplicationProxy proxy = new RiverSDKApplicationProxy();
        proxy.onProxyAttachBaseContext(app);
        proxy.onProxyCreate();
        GameConfigManager.getInstance().loadConfig(app, "com.lanrato.riversdk.core.config.SDKConfig");
        // These endpoint fields are static, so they are set again after loadConfig in every setUp;
        // each test then starts from GlobalConfig's URLs, whatever an earlier test left behind.
        ApiConstants.BASE_URL = GlobalConfig.getBaseUrl();
        ApiConstants.SDK_BASE_URL = GlobalConfig.getSdkBaseUrl();
        ApiConstants.EVENTS_API = GlobalConfig.getEventsApiUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh GlobalSDKApi is built for each test, but the managers it reaches below are still
        // singletons shared across tests.
        api = new GlobalSDKApi();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void trackedGameEventReachesAnalyticsEventsPathAndReviewPrompt() throws Exception {
        // The review prompt depends on a config fetched asynchronously, so the test reads the
        // private config field by reflection and waits until it is set.
        GameReviewManager.getInstance().getSDKReviewConfig(activity);
        Field config = GameReviewManager.class.getDeclaredField("config");
        config.setAccessible(true);
        await(() -> config.get(GameReviewManager.getInstance()) != null);
        final String[] opened = new String[1];
        // The listener records the URL the positive button would open instead of opening it.
        GameReviewManager.getInstance().setReviewDialogListener((a, url) -> opened[0] = url);

        api.sqSDKTrackGameEvent("role_level", "level_up", "10");
        await(() -> trackedEvent("role_level") != null);
        // The event value travels as a JSON field inside event_data.
        assertTrue(trackedEvent("role_level").get("event_data").contains("\"event_value\":\"10\""));
        // The same event is also logged under the FirebaseAnalytics tag with its event_key.
        assertTrue(logged("FirebaseAnalytics", "logEvent custom_game").contains("event_key=level_up"));

        // Tracking this event brings up the review dialog, and its positive button hands the
        // review page URL to the listener.
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(review);
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(opened[0].endsWith("/review.html"));
        // shown once per account
        ShadowDialog.reset();
        api.sqSDKTrackGameEvent("role_level", "level_up", "10");
        idle();
        // reset cleared the latest dialog, so null here means the repeated event showed no new
        // prompt.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void installAttributionIsSentOnceWithItsSignature() throws Exception {
        DataMap params = GameConfigManager.getInstance().getParams();
        // Initialising the ad SDK and attaching an activity sends the install report; the test
        // waits for the install-reported flag in SharedPreferences.
        api.initAdSdk(app, params);
        AdManager.getInstance().attachContext(activity);
        await(() -> SharedPrefUtils.get(app, AdManager.SP_NAME, AdManager.PREF_INSTALL_REPORTED, false));
        Map<String, String> sent = BackendServer.requests("install_info").get(0);
        // The expected sign is SignUtils.sign over gameId, gameCode, timeStamp and the SECRETKEY
        // param, concatenated without separators.
        assertEquals(SignUtils.sign(sent.get("gameId") + sent.get("gameCode") + sent.get("timeStamp")
                + params.getStringData("SECRETKEY")), sent.get("sign"));
        assertEquals(AdManager.getInstance().getAfid(), sent.get("afid"));

        // A second attach must not report again; the idle and the short sleep give any extra
        // request time to arrive before the count is checked.
        AdManager.getInstance().attachContext(activity);
        idle();
        Thread.sleep(300);
        assertEquals(1, BackendServer.requests("install_info").size());
    }

    @Test
    public void shareWithAwardReachesTheGameOnSuccessAndCancel() throws Exception {
        // A small file in the cache dir gives the share calls a real picture path.
        File picture = new File(app.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        final Map<String, Object> result = new HashMap<>();
        SDKCallback callback = new SDKCallback() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                result.put("code", code);
                result.put("msg", data.get("msg"));
            }
        };
        ShadowActivity shadow = shadowOf(activity);

        // The Facebook share targets that app's package. RESULT_OK, fed back with the same request
        // code, gives code 1 and a reward request carrying shareAwardId award7.
        api.sqSDKFacebookShare(activity, "award7", "s1", "r1", "hero", picture.getPath(), callback);
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", share.intent.getPackage());
        api.onActivityResult(activity, share.requestCode, Activity.RESULT_OK, new Intent());
        await(() -> result.containsKey("code"));
        assertEquals(1, result.get("code"));
        assertEquals("award7", BackendServer.requests("ingame/get_facebook_reward").get(0).get("shareAwardId"));

        result.clear();
        // A cancelled Kakao share reports code -1 with msg cancel at once, without await, and
        // sends no reward request.
        api.sqSDKKakaoShare(activity, "award8", "s1", "r1", "hero", picture.getPath(), callback);
        share = shadow.getNextStartedActivityForResult();
        assertEquals("com.kakao.talk", share.intent.getPackage());
        api.onActivityResult(activity, share.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(-1, result.get("code"));
        assertEquals("cancel", result.get("msg"));
        assertTrue(BackendServer.requests("ingame/get_kakao_reward").isEmpty());

        // a Twitter share without a picture after one with a picture sends none
        for (String path : new String[]{picture.getPath(), ""}) {
            result.clear();
            // Waits until the share activity has started, because the Twitter share is prepared
            // asynchronously before the intent goes out.
            api.sqSDKShareToSocialAPP(activity, SocialType.TWITTER_TYPE, "award9", path, "s1", "r1", "hero", callback);
            await(() -> shadow.peekNextStartedActivityForResult() != null);
            share = shadow.getNextStartedActivityForResult();
            api.onActivityResult(activity, share.requestCode, Activity.RESULT_OK, new Intent());
            await(() -> result.containsKey("code"));
            assertEquals(1, result.get("code"));
        }
        // the server's token counts the bytes of the picture it got: none for the second share
        String timestamp = BackendServer.requests("ingame/get_twitter_content").get(1).get("timestamp");
        // Worked case: for the second share, the token is SignUtils.sign of r1, that share's
        // content timestamp and the digit 0, joined into one string.
        assertEquals(SignUtils.sign("r1" + timestamp + 0), BackendServer.requests("ingame/get_twitter_reward").get(1).get("token"));
    }

    @Test
    public void remoteConfigValuesAreSavedAfterTheFetchAtActivityCreate() throws Exception {
        // Values are published before onCreate so the fetch started there picks them up; the name
        // of the multiple key comes from RemoteConfigHelper for this app.
        FirebaseRemoteConfig.publish("predictionEvents", "level_up,first_pay");
        FirebaseRemoteConfig.publish(RemoteConfigHelper.getMultipleKey(app), "3");
        api.onCreate(activity);
        // Waits only on the multiple value, then reads the prediction events without waiting
        // again.
        await(() -> "3".equals(SharedPrefUtils.get(app, RemoteConfigHelper.SP_NAME, RemoteConfigHelper.PREF_MULTIPLE, "")));
        assertEquals("level_up,first_pay",
                SharedPrefUtils.get(app, RemoteConfigHelper.SP_NAME, RemoteConfigHelper.PREF_PREDICTION_EVENTS, ""));
    }

    @Test
    public void noticePermissionDialogOnlyWhenNotificationsAreOff() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications enabled, reporting key events must not bring up the permission
        // dialog.
        shadowOf(notifications).setNotificationsEnabled(true);
        GameRoleTracker.getInstance().reportGameKeyEvents(activity);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GlobalNoticePermDialog);

        shadowOf(notifications).setNotificationsEnabled(false);
        GameRoleTracker.getInstance().reportGameKeyEvents(activity);
        idle();
        // With notifications off the dialog shows, and its commit button, found by resource name,
        // opens the app's notification settings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GlobalNoticePermDialog && dialog.isShowing());
        dialog.findViewById(app.getResources().getIdentifier("btn_commit", "id", app.getPackageName())).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Returns the first events/track request whose event_name matches, or null so that await keeps
     * polling.
     */
    private static Map<String, String> trackedEvent(String name) {
        for (Map<String, String> event : BackendServer.requests("events/track")) {
            if (name.equals(event.get("event_name"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns the first message under tag that starts with prefix, and fails the test instead of
     * returning null when there is none.
     */
    private static String logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        fail("nothing logged under " + tag + " starting with " + prefix);
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls condition every 20 ms for up to 10 seconds, idling the main looper each round so
     * posted callbacks run. One last idle flushes work posted by the final step before the caller
     * asserts.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
