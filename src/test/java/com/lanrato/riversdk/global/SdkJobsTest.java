/*
 * Exercises GlobalSDKApi calls directly under Robolectric: a level report checked against a remote
 * log level, the chosen language carried into the FAQ page URL, the bundled local FAQ page, and a
 * game-verify request answered by the local BackendServer. Before each test, setUp builds a fresh
 * activity, loads the SDK configuration and the stored user session, and then fetches the "global"
 * API instance. Results are read from Robolectric's shadows: the FirebaseAnalytics log tag, the
 * intent of the next started activity, and the main looper, which the tests idle so that work
 * posted there runs.
 */
package com.lanrato.riversdk.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.webveiew.WebViewActivity;
import com.lanrato.riversdk.global.business.BusinessCallUtil;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** SDK jobs from GlobalSDKApi's public calls that the game's channel adapter does not make. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private Activity activity;
    private GlobalSDKApi api;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities whose intents the tests then read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK configuration is loaded from the class named here before the session is read and
        // the API instance is fetched.
        GameConfigManager.getInstance().loadConfig(activity, "com.lanrato.riversdk.core.config.SDKConfig");
        UserSession.getInstance().load(activity);
        // The cast holds only if the factory returns a GlobalSDKApi for the "global" key;
        // otherwise every test fails in setUp with a ClassCastException.
        api = (GlobalSDKApi) RiverSDKApi.getInstance("global");
    }

    @Test
    public void levelReachingTheRemoteLogLevelIsLoggedToFirebase() {
        // With the remote log level at 10, a reported level of 9 is expected to log no event. A
        // level of 12 is expected to log exactly one event, named for the threshold 10 and not for
        // the reported 12.
        FirebaseRemoteConfig.publish("log_level", "10");
        api.sqSDKReportGoogleEvent(activity, "role_level", "9");
        // Idling the main looper runs work the report posted there, so the log is read only after
        // the event has had its chance to be written.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(levelEvents().isEmpty());
        api.sqSDKReportGoogleEvent(activity, "role_level", "12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, levelEvents().size());
        // The message itself is the assertion text, so a failure shows the event that was actually
        // logged.
        assertTrue(levelEvents().get(0), levelEvents().get(0).startsWith("logEvent level_up_10"));
    }

    @Test
    public void chosenLanguageIsTheLanguageOfTheSdkPages() {
        // Language index 7 is expected to become the tag ja-JP in the session, and the online FAQ
        // URL must then carry zone=ja-JP.
        api.sqSDKSetLocalLanguage(activity, 7);
        assertEquals("ja-JP", UserSession.getInstance().getLanguage());
        api.sqSDKPresentFAQView(activity, null);
        // getNextStartedActivity pops the intent the FAQ call started; the page address travels in
        // the WebViewActivity.URL extra.
        String url = shadowOf(activity).getNextStartedActivity().getStringExtra(WebViewActivity.URL);
        assertTrue(url, url.contains("zone=ja-JP"));
    }

    @Test
    public void localFaqOpensTheGamesPageInTheDefaultLanguage() {
        // Even after ja-JP is chosen, the local FAQ must open the en-US page in the asset folder,
        // so the chosen language does not select the local page.
        api.sqSDKSetLocalLanguage(activity, 7);
        api.sqSDKPresentLocalFAQView(activity, null);
        assertEquals("file:///android_asset/faq/YOUR_GAME_CODE/en-US/index.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra(WebViewActivity.URL));
    }

    /**
     * Collects the FirebaseAnalytics messages that begin with "logEvent level_up". An empty list
     * means no level event was logged.
     */
    private static List<String> levelEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("logEvent level_up")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void gameVerifyAnswersWithTheServersData() throws Exception {
        // Starts the local backend that answers the verify request; the loop below idles the main
        // looper so a callback posted there can run.
        BackendServer.start();
        // A one-element array lets the anonymous callback store the reply, because a captured
        // local must be effectively final.
        final JSONObject[] answer = new JSONObject[1];
        BusinessCallUtil.requestServerGameVerify(activity, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int code, JSONObject data) {
                answer[0] = data;
            }

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between checks. If
        // no success arrives, answer[0] stays null and the next line throws a NullPointerException
        // instead of failing an assertion.
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1", answer[0].getString("version"));
    }
}
