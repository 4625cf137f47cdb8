// Stand-in for Google Sign-In (play-services-auth): GoogleSignInClient. The account is made from
// the device's Android id; tokens carry the requested server client id and the time.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * Succeeds even after signOut, unlike the library.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(account());
    }

    public Intent getSignInIntent() {
        GoogleSignInAccount account = account();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("id", account.getId())
                .putExtra("idToken", account.getIdToken()).putExtra("serverAuthCode", account.getServerAuthCode());
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    private GoogleSignInAccount account() {
        String id = "gp" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String clientId = String.valueOf(options.getServerClientId());
        // Token and code are made even when not requested; the library then gives null.
        return new GoogleSignInAccount(id, "idtoken." + id + "." + clientId,
                "authcode." + id + "." + System.currentTimeMillis());
    }
}
