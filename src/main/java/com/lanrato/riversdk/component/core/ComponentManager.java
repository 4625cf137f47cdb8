package com.lanrato.riversdk.component.core;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.core.model.ComponentType;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.component.handler.ComponentHandler;
import com.lanrato.riversdk.router.Router;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one handler per platform for a component. A platform's handler is looked up through the
 * Router at "/<platform>/<component route name>" the first time it is checked.
 */
public abstract class ComponentManager {

    private static final String TAG = "ComponentManager";

    protected Map<PlatformInfo.Platform, ComponentHandler> handlers = new ConcurrentHashMap<>();

    public Component getComponent(ComponentType type) {
        return new Component(type);
    }

    public class Component {
        private final ComponentType type;

        Component(ComponentType type) {
            this.type = type;
        }

        /**
         * True when the platform has a config and a handler for this component.
         */
        public boolean checked(PlatformInfo.Platform platform) {
            if (platform == null || PlatformInfo.configs.get(platform) == null) {
                return false;
            }
            if (handlers.get(platform) == null) {
                String path = "/" + platform.name().toLowerCase(Locale.US) + "/" + type.getRouteName();
                Object handler = Router.getInstance().build(path).navigation();
                if (!(handler instanceof ComponentHandler)) {
                    LogHelper.w(TAG, "no handler at " + path);
                    return false;
                }
                LogHelper.d(TAG, "handler " + ((ComponentHandler) handler).getName() + " at " + path);
                handlers.put(platform, (ComponentHandler) handler);
            }
            return true;
        }
    }
}
