/*
 * Robolectric tests of store purchases, from the game's sqSDKInAppPurchase call through
 * GooglePlayV3Activity and BillingClient to delivery at the backend's google_play callback routes
 * and consumption. Further tests cover resupply when entering a server, the pre-registration
 * reward, the equality and ordering of OrderInfo, order cache eviction and delivery retry limits.
 * setUp loads the SDK config with GOOGLE_API_KEY set to the public half of a key pair generated
 * once per class, clears BillingClient's paid setting and starts BackendServer. A purchase is paid
 * and signed only when a test passes a private key to setPaidForTests. The codes and results from
 * the game callback are collected in two lists, and the helpers read deliveries from the server's
 * request log and owned items from a fresh BillingClient. Several tests reset the ResupplyPlugin
 * singleton and read its private fields through reflection.
 */
package com.lanrato.riversdk.core.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.api.SDKApiBase;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.config.SDKConfig;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.purchase.activity.GooglePlayV3Activity;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;
import com.lanrato.riversdk.core.resupply.listener.ResupplyCallback;
import com.lanrato.riversdk.core.resupply.model.ResupplyInfo;
import com.lanrato.riversdk.core.resupply.model.ResupplyResult;
import com.lanrato.riversdk.core.resupply.task.DeliverTask;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.router.Router;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Store purchases from the game's call to delivery, against the billing and backend stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseTest {

    /**
     * Generated once for the class. The public half is placed in the config as the licence key,
     * and the private half signs the purchases that setPaidForTests marks as paid.
     */
    private static KeyPair playKeys;

    /**
     * Filled in step with results, one entry per SDKCallback call. Tests read index 0, the first
     * callback of the test.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Map<String, String>> results = new ArrayList<>();
    private Application app;
    private Activity activity;
    /**
     * The dialog clicked most recently, so that clickDialog waits for a newer one instead of
     * clicking the same dialog again.
     */
    private AlertDialog lastDialog;

    @BeforeClass
    public static void makeLicenceKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        playKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Router.getInstance().init(app);
        GameConfigManager.getInstance().loadConfig(app, SDKConfig.class.getName());
        // The public key's encoded bytes, Base64 without line breaks, stored as GOOGLE_API_KEY so
        // the SDK checks purchase signatures against this key.
        GameConfigManager.getInstance().getConfig().putAll(Collections.singletonMap("GOOGLE_API_KEY",
                Base64.encodeToString(playKeys.getPublic().getEncoded(), Base64.NO_WRAP)));
        // setPaidForTests is set on the class rather than on an instance, so it is reset before
        // each test; otherwise a paid setting could carry over into the next test.
        BillingClient.setPaidForTests(null);
        BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void unpaidPurchaseReachesTheGameAsFailure() throws Exception {
        assertEquals(20030, buy("gem_unpaid", 1));
        assertTrue(deliveries("gem_unpaid").isEmpty());
    }

    @Test
    public void paidPurchaseGetsOrderIdIsDeliveredAndConsumed() throws Exception {
        // Signing with the licence key's private half is what lets signature verification pass.
        BillingClient.setPaidForTests(playKeys.getPrivate());
        assertEquals(1, buy("gem_paid", 1));
        Map<String, String> result = results.get(0);
        assertFalse(result.get("sdkOrderId").isEmpty());
        List<Map<String, String>> deliveries = deliveries("gem_paid");
        assertEquals(1, deliveries.size());
        // The game's sdkOrderId must equal the orderId sent to the backend, and the purchase data
        // sent must contain the coOrderId the game received.
        assertEquals(result.get("sdkOrderId"), deliveries.get(0).get("orderId"));
        assertTrue(deliveries.get(0).get("purchaseData").contains(result.get("coOrderId")));
        // Consumed: the in-app product is no longer owned after delivery.
        assertTrue(owned(BillingClient.SkuType.INAPP, "gem_paid").isEmpty());
    }

    @Test
    public void purchaseNotSignedWithTheLicenceKeyIsRefused() throws Exception {
        // A fresh key pair unrelated to the licence key, so the signatures are valid RSA
        // signatures that do not match the configured key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        BillingClient.setPaidForTests(generator.generateKeyPair().getPrivate());
        assertNotEquals(1, buy("gem_forged", 1));
        assertTrue(deliveries("gem_forged").isEmpty());
    }

    @Test
    public void subscriptionIsBoughtAndDeliveredWithoutConsume() throws Exception {
        BillingClient.setPaidForTests(playKeys.getPrivate());
        // purchaseType 2 buys a subscription, which is delivered once but stays owned because
        // subscriptions are not consumed.
        assertEquals(1, buy("vip_month", 2));
        assertEquals(1, deliveries("vip_month").size());
        assertEquals(1, owned(BillingClient.SkuType.SUBS, "vip_month").size());
    }

    @Test
    public void productListQueryGivesStorePrices() throws Exception {
        PlatformInfo.setGoogleConfig("");
        final JSONObject[] list = new JSONObject[1];
        // An empty PurchaseInfo is enough here. On success, the result maps each requested product
        // id to a JSON string holding its store price fields.
        new PurchaseAction().setPlatform(PlatformInfo.Platform.GOOGLEPLAY).setPurchaseInfo(new PurchaseInfo())
                .setCallback(new PurchaseCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        list[0] = result;
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        fail(msg);
                    }

                    @Override
                    public void onCancel() {
                        fail();
                    }

                    @Override
                    public void onError(int code, String msg, Map<String, Object> ext) {
                        fail(msg);
                    }
                }).queryProductList(app, 1, Arrays.asList("gem_a", "gem_b"));
        await(() -> list[0] != null);
        assertEquals(2, list[0].length());
        JSONObject gem = new JSONObject(list[0].getString("gem_b"));
        assertEquals("USD", gem.getString("currencyCode"));
        assertTrue(Long.parseLong(gem.getString("priceMicros")) > 0);
    }

    @Test
    public void undeliveredPurchaseIsResuppliedAtNextStart() throws Exception {
        BillingClient.setPaidForTests(playKeys.getPrivate());
        // The payment succeeds, but the delivery call to the backend fails, so the order is left
        // paid and undelivered.
        BackendServer.setFailing("google_play/callback", true);
        ResupplyPlugin.getInstance().init(app);
        startBuying("gem_left", 1);
        // Two dialogs appear one after the other: the first is confirmed and the second dismissed,
        // after which the game receives code 20060.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        await(() -> !codes.isEmpty());
        assertEquals(20060, (int) codes.get(0));
        // Number of failed delivery attempts recorded so far; the successful resupply is expected
        // at exactly this index.
        final int failed = deliveries("gem_left").size();

        // Next start, with the backend reachable again: the game enters a server.
        BackendServer.setFailing("google_play/callback", false);
        // Clearing the static singleton makes the next getInstance build a fresh plugin, which
        // stands in for a new app start.
        Field instance = ResupplyPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ResupplyPlugin.getInstance().init(app);
        // Calls handleEnterServer on each poll until a dialog newer than the last clicked one
        // shows. The dialog is then confirmed below.
        await(() -> {
            if (ShadowAlertDialog.getLatestAlertDialog() != lastDialog) {
                return true;
            }
            ResupplyPlugin.getInstance().handleEnterServer(activity);
            return false;
        });
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> deliveries("gem_left").size() > failed);
        // The resupplied delivery carries the same sdkOrderId the game got from the failed
        // purchase.
        assertEquals(results.get(0).get("sdkOrderId"), deliveries("gem_left").get(failed).get("orderId"));
    }

    @Test
    public void preRegisterRewardIsDeliveredOnceAtTheFirstServerReportAndConsumed() throws Exception {
        // The reward product id comes from the SDK config, so owning it stands for a store
        // pre-registration.
        String preRegisterId = GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_PRE_REGISTER_ID");
        // the player pre-registered on the store: the reward product is owned
        BillingClient.setPaidForTests(playKeys.getPrivate());
        // With paid set, launching a billing flow alone makes the product owned, without any
        // purchase call from the game. Paid is cleared right afterwards so later buys stay unpaid.
        BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build().launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(new JSONObject()
                        .put("productId", preRegisterId).put("type", BillingClient.SkuType.INAPP).toString())).build());
        BillingClient.setPaidForTests(null);
        // Initialising the purchase business notices the owned reward and marks the session as
        // coming from pre-registration.
        api().getPurchaseBusiness().init(app);
        await(() -> UserSession.getInstance().isFromPreRegister());

        // the SDK's application proxy, as the manifest starts it, and what its init tasks set
        RiverSDKApplicationProxy proxy = new RiverSDKApplicationProxy();
        proxy.onProxyAttachBaseContext(app);
        proxy.onProxyCreate();
        ApiConstants.BASE_URL = GlobalConfig.getBaseUrl();
        ApiConstants.SDK_BASE_URL = GlobalConfig.getSdkBaseUrl();
        ApiConstants.EVENTS_API = GlobalConfig.getEventsApiUrl();
        Bundle role = new Bundle();
        role.putString("serverCode", "s1");
        role.putString("roleId", "r1");
        role.putString("roleName", "hero");
        // Reporting the server code is the trigger: the reward is delivered with isReward "1",
        // consumed, and the pre-register flag is then cleared.
        api().sqSDKReportServerCode(activity, role);
        await(() -> !deliveries(preRegisterId).isEmpty());
        assertEquals("1", deliveries(preRegisterId).get(0).get("isReward"));
        await(() -> owned(BillingClient.SkuType.INAPP, preRegisterId).isEmpty());
        await(() -> !UserSession.getInstance().isFromPreRegister());

        // a later purchase start refreshes undelivered orders: the delivered reward is not among them
        assertEquals(20030, buy("gem_unpaid", 1));
        // Keeps pumping the looper for 3 s of real time, so any redelivery started by the purchase
        // above has time to reach the server before the count is checked.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, deliveries(preRegisterId).size());
    }

    private SDKApiBase api() {
        // Cast so tests can reach getPurchaseBusiness and the sqSDK methods on the "global"
        // instance.
        return (SDKApiBase) RiverSDKApi.getInstance("global");
    }

    /**
     * The game's purchase call; the purchase activity it starts is launched as Android would.
     */
    private int buy(String productId, int purchaseType) throws Exception {
        // Returns the first code recorded in this test, so a second buy in the same test would
        // return the earlier code.
        startBuying(productId, purchaseType);
        await(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private void startBuying(String productId, int purchaseType) {
        Bundle params = new Bundle();
        // 1 buys an in-app product and 2 a subscription, matching the SkuType the tests check.
        // cpOrderId is derived from the product id.
        params.putInt("purchaseType", purchaseType);
        params.putString("productId", productId);
        params.putString("roleId", "r1");
        params.putString("roleName", "hero");
        params.putString("roleLevel", "10");
        params.putString("serverId", "s1");
        params.putString("cpOrderId", "cp-" + productId);
        api().sqSDKInAppPurchase(activity, params, new SDKCallback() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                codes.add(code);
                results.add(data);
            }
        });
        // The SDK only asks for the purchase activity to start. The shadow records that intent,
        // and the test builds the activity from it, running its lifecycle.
        Robolectric.buildActivity(GooglePlayV3Activity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private void clickDialog(int button) throws Exception {
        // Waits for a dialog other than the last one clicked, so back-to-back calls click two
        // different dialogs in order.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != lastDialog);
        lastDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        lastDialog.getButton(button).performClick();
    }

    /**
     * Deliveries of the product the backend stand-in received.
     */
    private List<Map<String, String>> deliveries(String productId) {
        List<Map<String, String>> list = new ArrayList<>();
        // Synchronous callbacks come first, then asynchronous ones, so indexes in the combined
        // list count callback requests before callbackAsync requests.
        for (String path : new String[]{"google_play/callback", "google_play/callbackAsync"}) {
            for (Map<String, String> request : BackendServer.requests(path)) {
                if (productId.equals(request.get("productId"))) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    private List<Purchase> owned(String type, String productId) {
        List<Purchase> list = new ArrayList<>();
        // A fresh client each time, so the result reflects what the billing side holds now.
        for (Purchase purchase : BillingClient.newBuilder(app).build().queryPurchases(type).getPurchasesList()) {
            if (productId.equals(purchase.getSku())) {
                list.add(purchase);
            }
        }
        return list;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 30 s real-time deadline, longer than NetworkingTest's, because purchase flows take
        // several asynchronous steps. Each loop idles the main looper before sleeping.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void ordersAndResupplyInfosEqualByOneIdAreOneHashSetEntry() {
        OrderInfo order = order("t1", "c9");
        // Equality holds when either id matches: t1/c9 and t2/c9 share c9, and t1/c9 and t1/c8
        // share t1. Both pairs must also land on the same hash, otherwise the set lookups fail.
        assertEquals(1, new HashSet<>(Arrays.asList(order, order("t2", "c9"))).size());
        assertTrue(new HashSet<>(Collections.singleton(order)).contains(order("t1", "c8")));
        StorePurchaseData data = new StorePurchaseData();
        data.setOrderId("GPA.1");
        // A ResupplyInfo built from equal parts must be found in a HashSet.
        assertTrue(new HashSet<>(Collections.singleton(new ResupplyInfo(order, data))).contains(new ResupplyInfo(order, data)));
    }

    @Test
    public void ordersWithoutTimestampCompareConsistently() {
        OrderInfo dated = order("t1", "c1");
        dated.setTimestamp("1700000000000");
        // Two orders without timestamps compare as equal. Against a dated order, the two
        // directions of comparison must give opposite signs.
        assertEquals(0, order("t2", "c2").compareTo(order("t3", "c3")));
        assertEquals(-Integer.signum(dated.compareTo(order("t2", "c2"))), Integer.signum(order("t2", "c2").compareTo(dated)));
    }

    @Test
    public void failedDeliveryReportsTheServersAnswer() {
        // Reset in finally, so a failing assertion cannot leave the route failing for later tests.
        BackendServer.setFailing("google_play/callback", true);
        try {
            OrderInfo order = order("t1", "c1");
            order.setOrderId("o1");
            StorePurchaseData data = new StorePurchaseData(PlatformInfo.Platform.GOOGLEPLAY);
            data.setOrderId("GPA.1");
            // Executed directly on the test thread: the result is returned synchronously, with the
            // request-error code and a message starting with "unavailable:".
            ResupplyResult result = new DeliverTask("GPA.1", new ResupplyInfo(order, data)).execute(api().getPurchaseBusiness());
            assertEquals(ResupplyResult.CODE_REQUEST_ERROR, result.getCode());
            assertTrue(result.getMessage(), result.getMessage().startsWith("unavailable:"));
        } finally {
            BackendServer.setFailing("google_play/callback", false);
        }
    }

    @Test
    public void resupplyDialogThatCannotShowReportsCancel() throws Exception {
        final boolean[] cancelled = new boolean[1];
        // A finished activity cannot show the dialog, and that must be reported through
        // onResupplyCancel instead of being silently dropped.
        activity.finish();
        ResupplyPlugin.getInstance().showResupplyDialog(activity, new StorePurchaseData(), new ResupplyCallback<JSONObject>() {
            @Override
            public void onResupplySuccess(JSONObject result) {
                fail();
            }

            @Override
            public void onResupplyFailure(String msg) {
                fail(msg);
            }

            @Override
            public void onResupplyCancel() {
                cancelled[0] = true;
            }

            @Override
            public void onContactService() {
                fail();
            }
        });
        await(() -> cancelled[0]);
    }

    @Test
    public void failedOrderIsEvictedAfterTheOrderCachePassedItsCap() throws Exception {
        Field instance = ResupplyPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A fresh plugin starts with an empty order cache.
        instance.set(null, null);
        final ResupplyPlugin plugin = ResupplyPlugin.getInstance();
        plugin.init(app);
        // The private cache is keyed by transId and read through reflection to check eviction.
        Field field = ResupplyPlugin.class.getDeclaredField("orderInfoCache");
        field.setAccessible(true);
        final Map<?, ?> cache = (Map<?, ?>) field.get(plugin);
        // pending orders t0..t20: none can be evicted, so t20 passes the cap of 20; then t0 fails
        // and t21 comes
        for (int i = 0; i <= 21; i++) {
            final OrderInfo order = order("t" + i, "c" + i);
            order.setOrderId("o" + i);
            order.setStatus(OrderInfo.STATUS_PENDING);
            if (i == 21) {
                // Marked as failed just before t21 is saved, which makes t0 the first order that
                // may be evicted. t0 must then be gone.
                plugin.updateOrderStatus("t0", -1);
                await(() -> ((OrderInfo) cache.get("t0")).getStatus() == -1);
            }
            plugin.saveOrderInfo(order);
            // Saving is asynchronous, so each order must appear in the cache before the next one
            // is saved.
            await(() -> cache.containsKey(order.getTransId()));
        }
        assertFalse(cache.containsKey("t0"));
    }

    private static OrderInfo order(String transId, String cpOrderId) {
        // Only the ids are set. orderId, status and timestamp stay unset unless a test sets them.
        OrderInfo order = new OrderInfo();
        order.setTransId(transId);
        order.setCpOrderId(cpOrderId);
        return order;
    }

    @Test
    public void ownedPurchaseWithoutPayloadOrOrderStopsAfterItsRetries() throws Exception {
        // app data cleared: the store still holds a paid purchase with no payload, and no order is saved
        Field instance = ResupplyPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ResupplyPlugin.getInstance().init(app);
        BillingClient.setPaidForTests(playKeys.getPrivate());
        // Made owned directly through the billing flow, with no game call, so the purchase has no
        // payload and no saved order.
        BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build().launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(new JSONObject()
                        .put("productId", "gem_cleared").put("type", BillingClient.SkuType.INAPP).toString())).build());
        BillingClient.setPaidForTests(null);
        // Init finds the owned purchase and queues a DeliverTask for it; the test finds that task
        // by product id.
        api().getPurchaseBusiness().init(app);
        Field queue = ResupplyPlugin.class.getDeclaredField("deliverQueue");
        queue.setAccessible(true);
        final DeliverTask[] task = new DeliverTask[1];
        await(() -> {
            for (DeliverTask t : (Deque<DeliverTask>) queue.get(ResupplyPlugin.getInstance())) {
                if ("gem_cleared".equals(t.getResupplyInfo().getStorePurchaseData().getProductId())) {
                    task[0] = t;
                }
            }
            return task[0] != null;
        });
        // Entering a server shows the resupply dialog, and confirming it starts the delivery
        // attempts.
        ResupplyPlugin.getInstance().handleEnterServer(activity);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // the retry limit ends it: two tries, then it is out of the queue
        await(() -> task[0].getResupplyTime() == 2);
        // After its second try the task must have left the queue, not just stopped running.
        assertFalse(((Deque<?>) queue.get(ResupplyPlugin.getInstance())).contains(task[0]));
    }
}
