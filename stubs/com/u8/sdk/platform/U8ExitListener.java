// Stand-in for the U8 framework: told when the game should show its own exit handling.
package com.u8.sdk.platform;

public interface U8ExitListener {
    void onGameExit();
}
