/*
 * Checks the router's path table under Robolectric with a plain Application. Brand paths must
 * return the same cached providers that ProviderResolver hands out, and unknown paths give null.
 * The purchase component counts as available only with both a platform config and a handler routed
 * for that platform. The Google auth handler must still reach a callback that only it references,
 * and Postcard flags must combine. Some state the tests change is static, such as
 * PlatformInfo.configs and the game language.
 */
package com.lanrato.riversdk.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.component.core.ComponentManager;
import com.lanrato.riversdk.component.core.model.ComponentType;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.auth.callback.AuthCallback;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayAuthHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandlerV9;
import com.lanrato.riversdk.global.business.ProviderResolver;
import com.lanrato.riversdk.global.login.view.GlobalPrivacyDialog;
import com.lanrato.riversdk.global.resource.BrandAdapter;
import com.lanrato.riversdk.global.resource.LanguageAdapter;
import com.lanrato.riversdk.global.resource.PrivayDialogProvider;
import com.lanrato.riversdk.router.postcard.Postcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouterTest {

    /**
     * Builds a Postcard for the path and navigates it, returning the routed object or null when
     * nothing is registered at that path.
     */
    private static Object navigate(String path) {
        return Router.getInstance().build(path).navigation();
    }

    @Test
    public void brandPathsLeadToTheRoutedProviders() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The router is initialized with the activity before any path is looked up.
        Router.getInstance().init(activity);
        // assertSame: the routed, cached instance, not ProviderResolver's fallback.
        BrandAdapter brand = ProviderResolver.getBrandAdapter(activity);
        assertSame(brand, navigate("/37games/brand"));
        GameConfigManager.getInstance().setLanguage("zh-TW");
        // With language zh-TW, the skin brand ends in the TW region.
        assertEquals("37games_TW", brand.getSkinBrand());
        // No region in the game config: the device country is used.
        GameConfigManager.getInstance().setLanguage("");
        assertEquals("37games_US", brand.getSkinBrand());
        LanguageAdapter language = ProviderResolver.getLanguageAdapter(activity);
        assertSame(language, navigate("/37games/language"));
        // adaptLanguage returns 5 unchanged for this brand.
        assertEquals(5, language.adaptLanguage(5));
        PrivayDialogProvider privacy = ProviderResolver.getPrivacyDialogProvider(activity);
        assertSame(privacy, navigate("/37games/privacyDialog"));
        // The privacy provider must build the global dialog type, whatever the callback does.
        assertTrue(privacy.createDialog(activity, new DialogCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        }) instanceof GlobalPrivacyDialog);
    }

    @Test
    public void unknownPathGivesNull() {
        // An unregistered brand and a path without a leading slash both give null instead of
        // throwing.
        assertNull(navigate("/otherbrand/language"));
        assertNull(navigate("language"));
    }

    @Test
    public void purchaseComponentNeedsConfigAndRoutedHandler() {
        ComponentManager manager = new ComponentManager() {
        };
        // PlatformInfo.configs is static, so the Google Play entry is removed first to make
        // checked start from false.
        PlatformInfo.configs.remove(PlatformInfo.Platform.GOOGLEPLAY);
        assertFalse(manager.getComponent(ComponentType.PURCHASE).checked(PlatformInfo.Platform.GOOGLEPLAY));
        PlatformInfo.setGoogleConfig("key");
        assertTrue(manager.getComponent(ComponentType.PURCHASE).checked(PlatformInfo.Platform.GOOGLEPLAY));
        // With a config set and a handler routed at /googleplay/purchasev9, the component reports
        // the platform as checked.
        assertTrue(navigate("/googleplay/purchasev9") instanceof GooglePlayPurchaseHandlerV9);
        // A config alone is not enough: no handler is routed at "/onestore/purchasev9".
        PlatformInfo.setOneStoreConfig("app", "key");
        assertFalse(manager.getComponent(ComponentType.PURCHASE).checked(PlatformInfo.Platform.ONESTORE));
        assertTrue(navigate("/googleplay/auth") instanceof GooglePlayAuthHandler);
    }

    @Test
    public void googleLoginResultReachesACallbackNobodyElseHolds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlayAuthHandler handler = (GooglePlayAuthHandler) navigate("/googleplay/auth");
        final List<String> got = new ArrayList<>();
        // The callback is passed inline and the test keeps no reference to it, so only the handler
        // holds it.
        handler.auth(activity, new PlatformInfo.PlatformConfig("client", "key", null), 0, new AuthCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle result) {
                got.add(result.getString("userId"));
            }

            @Override
            public void onFailure(int code, String msg) {
                got.add(code + " " + msg);
            }
        });
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Two collections before the result: if the handler held the callback only weakly, it
        // could be cleared here, and u1 would never be recorded.
        System.gc();
        System.gc();
        // The result intent carries userId u1, and onSuccess is expected to record it as the only
        // entry.
        handler.onActivityResult(activity, login.requestCode, 30003, new Intent().putExtra("userId", "u1"));
        assertEquals("[u1]", got.toString());
    }

    @Test
    public void addFlagsOnANewCardKeepsTheFlag() {
        // addFlags on a new Postcard gives 0x10. After withFlags(0x20), it ORs in 0x10 to give
        // 0x30 rather than replacing the flags.
        assertEquals(0x10, new Postcard().addFlags(0x10).getFlags());
        assertEquals(0x30, new Postcard().withFlags(0x20).addFlags(0x10).getFlags());
    }
}
