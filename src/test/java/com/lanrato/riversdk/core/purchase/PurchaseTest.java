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
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Store purchases from the game's call to delivery, against the billing and backend stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseTest {

    private static KeyPair playKeys;

    private final List<Integer> codes = new ArrayList<>();
    private final List<Map<String, String>> results = new ArrayList<>();
    private Application app;
    private Activity activity;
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
        GameConfigManager.getInstance().getConfig().putAll(Collections.singletonMap("GOOGLE_API_KEY",
                Base64.encodeToString(playKeys.getPublic().getEncoded(), Base64.NO_WRAP)));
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
        BillingClient.setPaidForTests(playKeys.getPrivate());
        assertEquals(1, buy("gem_paid", 1));
        Map<String, String> result = results.get(0);
        assertFalse(result.get("sdkOrderId").isEmpty());
        List<Map<String, String>> deliveries = deliveries("gem_paid");
        assertEquals(1, deliveries.size());
        assertEquals(result.get("sdkOrderId"), deliveries.get(0).get("orderId"));
        assertTrue(deliveries.get(0).get("purchaseData").contains(result.get("coOrderId")));
        assertTrue(owned(BillingClient.SkuType.INAPP, "gem_paid").isEmpty());
    }

    @Test
    public void purchaseNotSignedWithTheLicenceKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        BillingClient.setPaidForTests(generator.generateKeyPair().getPrivate());
        assertNotEquals(1, buy("gem_forged", 1));
        assertTrue(deliveries("gem_forged").isEmpty());
    }

    @Test
    public void subscriptionIsBoughtAndDeliveredWithoutConsume() throws Exception {
        BillingClient.setPaidForTests(playKeys.getPrivate());
        assertEquals(1, buy("vip_month", 2));
        assertEquals(1, deliveries("vip_month").size());
        assertEquals(1, owned(BillingClient.SkuType.SUBS, "vip_month").size());
    }

    @Test
    public void productListQueryGivesStorePrices() throws Exception {
        PlatformInfo.setGoogleConfig("");
        final JSONObject[] list = new JSONObject[1];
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
        BackendServer.setFailing("google_play/callback", true);
        ResupplyPlugin.getInstance().init(app);
        startBuying("gem_left", 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        await(() -> !codes.isEmpty());
        assertEquals(20060, (int) codes.get(0));
        final int failed = deliveries("gem_left").size();

        // Next start, with the backend reachable again: the game enters a server.
        BackendServer.setFailing("google_play/callback", false);
        Field instance = ResupplyPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ResupplyPlugin.getInstance().init(app);
        await(() -> {
            if (ShadowAlertDialog.getLatestAlertDialog() != lastDialog) {
                return true;
            }
            ResupplyPlugin.getInstance().handleEnterServer(activity);
            return false;
        });
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> deliveries("gem_left").size() > failed);
        assertEquals(results.get(0).get("sdkOrderId"), deliveries("gem_left").get(failed).get("orderId"));
    }

    @Test
    public void preRegisterRewardIsDeliveredOnceAtTheFirstServerReportAndConsumed() throws Exception {
        String preRegisterId = GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_PRE_REGISTER_ID");
        // the player pre-registered on the store: the reward product is owned
        BillingClient.setPaidForTests(playKeys.getPrivate());
        BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build().launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(new JSONObject()
                        .put("productId", preRegisterId).put("type", BillingClient.SkuType.INAPP).toString())).build());
        BillingClient.setPaidForTests(null);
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
        api().sqSDKReportServerCode(activity, role);
        await(() -> !deliveries(preRegisterId).isEmpty());
        assertEquals("1", deliveries(preRegisterId).get(0).get("isReward"));
        await(() -> owned(BillingClient.SkuType.INAPP, preRegisterId).isEmpty());
        await(() -> !UserSession.getInstance().isFromPreRegister());

        // a later purchase start refreshes undelivered orders: the delivered reward is not among them
        assertEquals(20030, buy("gem_unpaid", 1));
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, deliveries(preRegisterId).size());
    }

    private SDKApiBase api() {
        return (SDKApiBase) RiverSDKApi.getInstance("global");
    }

    /**
     * The game's purchase call; the purchase activity it starts is launched as Android would.
     */
    private int buy(String productId, int purchaseType) throws Exception {
        startBuying(productId, purchaseType);
        await(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private void startBuying(String productId, int purchaseType) {
        Bundle params = new Bundle();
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
        Robolectric.buildActivity(GooglePlayV3Activity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private void clickDialog(int button) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != lastDialog);
        lastDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        lastDialog.getButton(button).performClick();
    }

    /**
     * Deliveries of the product the backend stand-in received.
     */
    private List<Map<String, String>> deliveries(String productId) {
        List<Map<String, String>> list = new ArrayList<>();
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
        for (Purchase purchase : BillingClient.newBuilder(app).build().queryPurchases(type).getPurchasesList()) {
            if (productId.equals(purchase.getSku())) {
                list.add(purchase);
            }
        }
        return list;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
