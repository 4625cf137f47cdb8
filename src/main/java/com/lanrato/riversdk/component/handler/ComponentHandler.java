package com.lanrato.riversdk.component.handler;

import com.lanrato.riversdk.router.template.IServices;

/**
 * A platform's implementation of a component (e.g. Google Play purchase), found through the Router.
 */
public interface ComponentHandler extends IServices {
    String getName();
}
