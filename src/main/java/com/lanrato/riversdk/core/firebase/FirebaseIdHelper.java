/*
 * Requests the Firebase app instance id, logs the outcome, and then runs the caller's
 * continuation.
 */
package com.lanrato.riversdk.core.firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Asks Firebase for the app instance id; the caller's next step runs once Firebase has answered.
 */
public class FirebaseIdHelper {

    public static final String TAG = "FirebaseIdHelper";

    public static void requestId(Context context, final Runnable onDone) {
        FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                LogHelper.d(TAG, "firebase id success=" + task.isSuccessful()
                        + " id=" + (task.isSuccessful() ? task.getResult() : task.getException()));
                // Runs on success and failure alike, so a missing id never stalls the caller; the
                // id itself is only logged.
                onDone.run();
            }
        });
    }
}
