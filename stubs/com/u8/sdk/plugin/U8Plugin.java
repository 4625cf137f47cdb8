// Stand-in for the U8 framework: the holder of one plugin that U8SDK built from the plugin config. A plugin
// supports a call when its class has a public method of that name, which is then called with the arguments.
package com.u8.sdk.plugin;

import android.util.Log;

import com.u8.sdk.U8SDK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class U8Plugin {
    private static final String TAG = "U8Plugin";
    private final String type;

    U8Plugin(String type) {
        this.type = type;
    }

    public boolean isSupport(String methodName) {
        return find(methodName, -1) != null;
    }

    /**
     * Returns the method's result, or null when the plugin is missing or lacks the method.
     */
    public Object call(String methodName, Object... args) {
        Method method = find(methodName, args.length);
        if (method == null) {
            Log.d(TAG, "the " + type + " plugin does not support " + methodName);
            return null;
        }
        try {
            return method.invoke(U8SDK.getInstance().getPlugin(type), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // argCount -1: any
    private Method find(String methodName, int argCount) {
        Object plugin = U8SDK.getInstance().getPlugin(type);
        if (plugin == null) {
            return null;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && (argCount < 0 || method.getParameterTypes().length == argCount)) {
                return method;
            }
        }
        return null;
    }
}
