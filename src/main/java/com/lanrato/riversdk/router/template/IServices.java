package com.lanrato.riversdk.router.template;

import android.content.Context;

/**
 * A service reached through the Router. init runs once, when the Router creates the instance.
 */
public interface IServices {
    void init(Context context);
}
