/*
 * Robolectric tests of the SDK's networking, run against the local BackendServer: a signed verify
 * request with its success, 503 and unreachable-server outcomes; a wifi-only log upload that waits
 * for a JobScheduler job and then sends chunks; popup config filtering with its preload event and
 * display; and cancelling and rescheduling a job. Before each test, setUp starts the server and
 * runs the application proxy, then copies the GlobalConfig URLs into ApiConstants, and tearDown
 * stops the server. Asynchronous results are collected by callbacks or read from the server's
 * request log, and the shared await helper polls for them while pumping the main looper.
 */
package com.lanrato.riversdk.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.file.LogFileManager;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.jobservice.RiverJob;
import com.lanrato.riversdk.core.jobservice.RiverJobInfo;
import com.lanrato.riversdk.core.jobservice.RiverJobManager;
import com.lanrato.riversdk.core.jobservice.RiverJobService;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.net.chunks.ChunksManager;
import com.lanrato.riversdk.core.popup.PopupManager;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.popup.GlobalPopupHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private Application app;

    @Before
    public void setUp() {
        // Started before the proxy runs; every request the test makes goes to this server, whose
        // requests() log the assertions read back.
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        RiverSDKApplicationProxy proxy = new RiverSDKApplicationProxy();
        // Called in the same order Android uses for an Application, base context first and then
        // create.
        proxy.onProxyAttachBaseContext(app);
        proxy.onProxyCreate();
        // what the SDK's init tasks set once the domain settings are loaded
        ApiConstants.BASE_URL = GlobalConfig.getBaseUrl();
        ApiConstants.SDK_BASE_URL = GlobalConfig.getSdkBaseUrl();
        ApiConstants.EVENTS_API = GlobalConfig.getEventsApiUrl();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void requestReachesBackendAndParsedAnswerComesBack() throws Exception {
        DataMap config = GameConfigManager.getInstance().getConfig();
        // Seconds, not milliseconds, kept as a string. The same string is signed and sent, and the
        // server must record it unchanged.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> params = new HashMap<>();
        params.put("gameId", config.getStringData("PRODUCTID"));
        params.put("timeStamp", timeStamp);
        // The sign input is the plain concatenation of product id, timestamp and secret key; for
        // example, product "12", time "1000" and key "k" sign "121000k".
        params.put("sign", SignUtils.sign(config.getStringData("PRODUCTID") + timeStamp + config.getStringData("SECRETKEY")));
        List<Object> answers = post(GlobalConfig.getGameBaseUrl() + "game_verify", params);
        JSONObject answer = (JSONObject) answers.get(0);
        assertEquals(1, answer.getInt("result"));
        assertEquals(config.getStringData("PRODUCTID"), answer.getJSONObject("data").getString("gameId"));
        assertEquals(timeStamp, BackendServer.requests("game_verify").get(0).get("timeStamp"));

        // With the route failing, the error callback fires instead of the success callback, and
        // its message starts with the HTTP status 503.
        BackendServer.setFailing("game_verify", true);
        answers = post(GlobalConfig.getGameBaseUrl() + "game_verify", params);
        assertTrue(answers.get(0) instanceof String && ((String) answers.get(0)).startsWith("503"));
        BackendServer.setFailing("game_verify", false);
        // Once the server is stopped, the connection itself fails; only the fact that an error
        // string arrives is checked, not its text.
        BackendServer.stop();
        answers = post(GlobalConfig.getGameBaseUrl() + "game_verify", params);
        assertTrue(answers.get(0) instanceof String);
    }

    /**
     * A success adds the parsed JSONObject and an error adds the message String, so callers tell
     * them apart with instanceof. Only the first entry is read.
     */
    private List<Object> post(String url, Map<String, String> params) throws Exception {
        final List<Object> answers = new ArrayList<>();
        NetManager.getInstance().sendRequest(app, url, params, false, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                answers.add(result);
            }

            @Override
            public void callbackError(String errorMsg) {
                answers.add(errorMsg);
            }
        });
        // Callbacks may be posted to the main looper, which await idles on every poll; without it
        // the list would stay empty.
        await(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void wifiOnlyLogZipWaitsForJobThenUploadsInChunks() throws Exception {
        // Initialised before ChunksManager.init, which is what leads to the pending job that this
        // test waits for.
        RiverJobManager.getInstance().init(app);
        final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // two wifi-only uploads in one process: each waits for a job of its own
        String uploadId = null;
        // Two rounds check that a second upload in the same process gets a new job rather than
        // reusing the finished one.
        for (int round = 1; round <= 2; round++) {
            File sdkLog = new File(LogFileManager.getLogDir(), "river_test.log");
            // 300 KiB of seeded random bytes: random data barely compresses, so the zip stays
            // large, and each round's content differs while staying repeatable.
            byte[] content = new byte[300 * 1024];
            new Random(round).nextBytes(content);
            try (FileOutputStream out = new FileOutputStream(sdkLog)) {
                out.write(content);
            }
            File gameLog = new File(LogFileManager.getBaseDir("gamelogs"), "game.log");
            gameLog.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(gameLog)) {
                out.write("game started".getBytes());
            }
            // Registers a server-side log task for the current user that points at the game log
            // written just above. This is what leads the SDK to build and upload the zip.
            BackendServer.addLogTask(String.valueOf(GameConfigManager.getInstance().getUserId()), "1", "gamelogs/game.log");
            // Count of upload requests before this round, so the later checks see only this
            // round's chunks.
            int chunks = BackendServer.requests("sdkLog/upload").size();

            ChunksManager.init(app);
            await(() -> !scheduler.getAllPendingJobs().isEmpty());
            JobInfo job = scheduler.getAllPendingJobs().get(0);
            assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
            // No chunk may have been sent yet, because the upload must wait until the
            // unmetered-network job runs.
            assertEquals(chunks, BackendServer.requests("sdkLog/upload").size());

            RiverJobService service = Robolectric.setupService(RiverJobService.class);
            // Runs the job as the system would once wifi is present; the parameters carry the
            // pending job's id, so the service can find its work.
            service.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
            await(() -> shadowOf(service).getIsJobFinished());
            // Android drops a one-off job once it has finished
            scheduler.cancelAll();
            List<Map<String, String>> sent = BackendServer.requests("sdkLog/upload");
            // At least three new chunk requests this round; the uploadId of the last chunk keys
            // the assembled bytes in uploadedLogs.
            assertTrue(sent.size() >= chunks + 3);
            uploadId = sent.get(sent.size() - 1).get("uploadId");
            assertTrue(BackendServer.uploadedLogs().containsKey(uploadId));
        }

        List<String> names = new ArrayList<>();
        // Only the last round's upload is opened. Its outer zip must hold one inner zip for the
        // SDK log and one for the game log, told apart by their name suffixes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(BackendServer.uploadedLogs().get(uploadId)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("_sdklog.zip")));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("_gamelog.zip")));
    }

    @Test
    public void enterServerPopupIsFilteredToTheEventAndShown() throws Exception {
        // Fetches the "global" API instance before the popup helper is used.
        RiverSDKApi.getInstance("global");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GlobalPopupHelper popup = GlobalPopupHelper.getInstance();
        popup.fetchPopupConfig(activity);
        // The fetch is asynchronous, so the filtered config stays empty until the response has
        // been processed.
        await(() -> !popup.getFilteredConfig().isEmpty());

        JSONArray ads = new JSONObject(popup.getFilteredConfig()).getJSONArray(PopupManager.AD_LIST_KEY);
        // Of the fetched ads, exactly one remains after filtering, and it belongs to the
        // add_server event.
        assertEquals(1, ads.length());
        assertEquals("add_server", ads.getJSONObject(0).getString("eventName"));
        // The preload report reaches events/track separately, so it is awaited on its own. Its
        // event_data JSON must name the popupId of the filtered ad.
        await(() -> preloadEvent() != null);
        Map<String, String> preload = preloadEvent();
        assertEquals(ads.getJSONObject(0).getString("popupId"), new JSONObject(preload.get("event_data")).getString("popupIds"));

        // Finishing the pooled web view starts the popup activity, whose URL extra points at
        // popup.html, and raises today's show count from 0 to 1.
        popup.onPopupWindowFinished(activity, WebViewPool.getInstance().acquire(activity, PopupManager.WEBVIEW_TAG));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertTrue(shown.getStringExtra("URL").contains("popup.html"));
        assertEquals(1, popup.getShowCountToday(activity));
    }

    /**
     * Returns the first events/track request whose event_name is preload_window, or null while
     * none has arrived.
     */
    private static Map<String, String> preloadEvent() {
        for (Map<String, String> event : BackendServer.requests("events/track")) {
            if ("preload_window".equals(event.get("event_name"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * Polls at most 500 times, idling the main looper and then sleeping 20 ms each time, which is
     * about 10 s. The condition is checked once more afterwards, so a timeout fails with "timed
     * out".
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    @Test
    public void jobsCancelledTogetherCanBeScheduledAgain() {
        RiverJobManager.getInstance().init(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        RiverJob job = new RiverJob() {
            @Override
            public String getName() {
                return "cancelled_job";
            }

            @Override
            protected void execute() {
            }
        };
        // Scheduled, cancelled and scheduled again under the same name. The second call must reach
        // the scheduler, so cancelAllJobs has to leave nothing behind that blocks a job of the
        // same name.
        RiverJobManager.getInstance().scheduleJob(new RiverJobInfo(job, 0, 0, 0, false, null), null);
        RiverJobManager.getInstance().cancelAllJobs();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        RiverJobManager.getInstance().scheduleJob(new RiverJobInfo(job, 0, 0, 0, false, null), null);
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }
}
