// Stand-in for the Cocos2d-x engine's JS bridge (org.cocos2dx.lib): there is no script engine here, so each
// script the Java side sends to the game is logged under the tag "Cocos2dxJS" instead of being run.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJS";

    public static int evalString(String value) {
        Log.d(TAG, value);
        return 0;
    }
}
