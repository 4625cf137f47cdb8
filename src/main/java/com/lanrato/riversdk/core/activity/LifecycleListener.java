/*
 * Callbacks through which a component follows its host Activity's lifecycle, each given that
 * Activity, including results of activities it started.
 */
package com.lanrato.riversdk.core.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the lifecycle of the activity it lives in.
 */
public interface LifecycleListener {

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
