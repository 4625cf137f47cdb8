// Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): the package name of the running game.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static String getPackageName() {
        return Cocos2dxActivity.getContext().getPackageName();
    }
}
