// Stand-in for the Facebook SDK's AccessToken (Facebook sign-in, not served). Nothing signs in to
// Facebook in this build, so there is never a current token.
package com.facebook;

public class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
