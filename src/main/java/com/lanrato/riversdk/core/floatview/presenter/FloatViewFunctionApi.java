/*
 * Declares what the floating button and the helper screen call on the function handler: fetching
 * the settings asynchronously through a ResultCallback, checking the red point, opening the helper
 * or a menu item, and recording clicks. What each boolean result means is left to the handler.
 */
package com.lanrato.riversdk.core.floatview.presenter;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.model.MenuFunctionInfo;

/**
 * What the floating button and the helper screen ask of the function handler.
 */
public interface FloatViewFunctionApi {

    boolean openGameHelper(Activity activity, FunctionInfo info);

    boolean hasRedPoint(FunctionInfo info);

    void statisticClick(Activity activity, String ext, String functionName, String functionType);

    void fetchFunctionList(Context context, ResultCallback<FunctionInfo> callback);

    boolean onMenuItemClick(Activity activity, FunctionInfo info, MenuFunctionInfo menu);
}
