/*
 * Declares the contract every sign-in component fulfils: it is initialized once with its platform
 * config, then serves sign-in, sign-out and profile requests through auth. Each request reports
 * back through an AuthCallback, and the component is released at the end.
 */
package com.lanrato.riversdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.component.handler.ComponentHandler;
import com.lanrato.riversdk.core.auth.callback.AuthCallback;

/**
 * A sign-in component (e.g. Google Play games sign-in). what: 0 sign in, 1 sign out, 2 profile.
 */
public abstract class AuthHandler implements ComponentHandler {

    /**
     * Reports the initialization outcome as an Integer through authCallback; auth requests
     * presumably follow it.
     */
    public abstract void initialize(Context context, PlatformInfo.PlatformConfig platformConfig,
                                    AuthCallback<Integer> authCallback);

    public abstract void auth(Activity activity, PlatformInfo.PlatformConfig platformConfig, int what,
                              AuthCallback<Bundle> authCallback);

    /**
     * Same as the overload above, with args carrying extra request values.
     */
    public abstract void auth(Activity activity, PlatformInfo.PlatformConfig platformConfig, int what,
                              Bundle args, AuthCallback<Bundle> authCallback);

    /**
     * Receives the host activity's results so sign-in flows launched with startActivityForResult
     * can finish.
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    public abstract void release(Context context);
}
