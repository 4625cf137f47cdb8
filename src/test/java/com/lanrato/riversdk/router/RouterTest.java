package com.lanrato.riversdk.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanrato.riversdk.component.core.ComponentManager;
import com.lanrato.riversdk.component.core.model.ComponentType;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.global.resource.DefaultLanguageAdapter;
import com.lanrato.riversdk.global.resource.LanguageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouterTest {

    @Test
    public void pathLeadsToTheLanguageProviderOnce() {
        Router.getInstance().init(RuntimeEnvironment.getApplication());
        Object provider = Router.getInstance().build("/37games/language").navigation();
        assertEquals(DefaultLanguageAdapter.class, provider.getClass());
        assertEquals(5, ((LanguageAdapter) provider).adaptLanguage(5));
        assertSame(provider, Router.getInstance().build("/37games/language").navigation());
    }

    @Test
    public void unknownPathGivesNull() {
        assertNull(Router.getInstance().build("/otherbrand/language").navigation());
        assertNull(Router.getInstance().build("language").navigation());
    }

    @Test
    public void platformWithoutConfigOrHandlerIsNotChecked() {
        ComponentManager manager = new ComponentManager() {
        };
        assertFalse(manager.getComponent(ComponentType.PURCHASE).checked(PlatformInfo.Platform.ONESTORE));
        // A config alone is not enough: no handler is routed at "/onestore/purchasev9".
        PlatformInfo.setOneStoreConfig("app", "key");
        assertFalse(manager.getComponent(ComponentType.PURCHASE).checked(PlatformInfo.Platform.ONESTORE));
    }
}
