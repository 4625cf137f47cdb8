/*
 * Obtains the Firebase Cloud Messaging registration token asynchronously and reports it through a
 * two-way TokenCallback.
 */
package com.lanrato.riversdk.core.firebase.token;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The Firebase Cloud Messaging registration token.
 */
public class FirebaseTokenManager {

    private static final FirebaseTokenManager instance = new FirebaseTokenManager();

    public interface TokenCallback<T> {
        void onSuccess(T token);

        void onFailed(int errorNo, String errorMsg);
    }

    public static FirebaseTokenManager getInstance() {
        return instance;
    }

    /**
     * callback must be non-null. A successful task with a null result is treated as a failure.
     * Failures always report errorNo 0 and the exception's text, which is "null" when the task
     * carries no exception.
     */
    public void getToken(Context context, final TokenCallback<String> callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    callback.onSuccess(task.getResult());
                } else {
                    callback.onFailed(0, String.valueOf(task.getException()));
                }
            }
        });
    }
}
