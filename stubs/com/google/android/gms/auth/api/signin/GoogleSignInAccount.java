// Stand-in for Google Sign-In (play-services-auth): GoogleSignInAccount, the signed-in account.
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the id, ID token and server auth code, unlike Google's account class.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String idToken, String serverAuthCode) {
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
