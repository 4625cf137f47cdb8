// Stand-in for the Cocos2d-x engine's game activity (org.cocos2dx.lib, the engine's Java side): a plain
// Activity that is the running game's context. There is no GL thread here, so GL-thread tasks run at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
