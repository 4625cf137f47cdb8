/*
 * Runs one Google sign-in or sign-out and reports the outcome through setResult. onCreate reads
 * the orientation, the server client id and the request code from the intent. A sign-out finishes
 * when its task completes. A sign-in first tries silentSignIn and only on failure starts Google's
 * sign-in screen, whose answer arrives in onActivityResult. Each path that completes ends in
 * finishWith.
 */
package com.lanrato.riversdk.functions.googleplay.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Runs a Google sign-in (REQUEST_CODE 60000) or sign-out (60001) and finishes with result 30003
 * on success, 30002 with "msg" on an error or 30004 on a failure.
 */
public class GoogleActivity extends Activity {

    private static final String TAG = "GoogleActivity";

    private static final int REQUEST_SIGN_OUT = 60001;
    private static final int RC_SIGN_IN = 9001;

    private static final int RESULT_ERROR = 30002;
    private static final int RESULT_SUCCESS = 30003;
    private static final int RESULT_FAILED = 30004;

    private final GoogleLoginManager loginManager = new GoogleLoginManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 1, which is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, when the caller passes
        // no orientation.
        setRequestedOrientation(intent.getIntExtra("SCREEN_ORIENTATION", 1));
        final GoogleSignInClient client = loginManager.getClient(this, intent.getStringExtra("SERVER_CLIENT_ID"));
        // Only 60001 signs out; any other value, including a missing extra that reads as 0, signs
        // in.
        if (intent.getIntExtra("REQUEST_CODE", 0) == REQUEST_SIGN_OUT) {
            client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        finishWith(RESULT_SUCCESS, new Intent().putExtra("code", "1").putExtra("msg", "sign out"));
                    } else {
                        // A failed sign-out is the only path that returns RESULT_FAILED, and it
                        // sends no data.
                        finishWith(RESULT_FAILED, null);
                    }
                }
            });
            // Returning here keeps the sign-in code below from also running.
            return;
        }
        // An account signed in before needs no screen; otherwise Google's sign-in screen asks.
        client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    finishWith(RESULT_SUCCESS, loginManager.toResult(task.getResult()));
                } else {
                    // The result of this screen comes back to onActivityResult under RC_SIGN_IN.
                    startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, and the activity stays open.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException when sign-in did not succeed, and the catch below
            // turns that into RESULT_ERROR with the status message.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            finishWith(RESULT_SUCCESS, loginManager.toResult(account));
        } catch (ApiException e) {
            LogHelper.w(TAG, "sign in failed status=" + e.getStatusCode());
            finishWith(RESULT_ERROR, new Intent().putExtra("msg", e.getStatusMessage()));
        }
    }

    private void finishWith(int resultCode, Intent data) {
        // The result is set before finish so that the caller receives it.
        setResult(resultCode, data);
        finish();
    }
}
