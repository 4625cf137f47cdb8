package com.lanrato.riversdk.core.floatview.handler;

import com.lanrato.riversdk.core.floatview.presenter.FloatViewFunctionApi;

/**
 * Implemented by each publisher's function handler.
 */
public interface FloatViewFunctionHandler extends FloatViewFunctionApi {
}
