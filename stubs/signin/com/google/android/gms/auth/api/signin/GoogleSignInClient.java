// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public void signOut() {
        GoogleSignInApi.lastAccount = null;
    }
}
