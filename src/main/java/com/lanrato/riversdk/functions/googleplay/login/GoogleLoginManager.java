package com.lanrato.riversdk.functions.googleplay.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lanrato.riversdk.common.log.LogHelper;

/**
 * Google sign-in: the client asks for an id token and a server auth code for the server client
 * id, and a signed-in account becomes the result extras GooglePlayAuthHandler reads.
 */
public class GoogleLoginManager {

    private static final String TAG = "GoogleLoginManager";

    public GoogleSignInClient getClient(Activity activity, String serverClientId) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (!TextUtils.isEmpty(serverClientId)) {
            builder.requestIdToken(serverClientId).requestServerAuthCode(serverClientId);
        }
        return GoogleSignIn.getClient(activity, builder.build());
    }

    public Intent toResult(GoogleSignInAccount account) {
        LogHelper.d(TAG, "signed in id=" + account.getId());
        return new Intent().putExtra("authCode", account.getServerAuthCode())
                .putExtra("idToken", account.getIdToken())
                .putExtra("userId", account.getId());
    }
}
