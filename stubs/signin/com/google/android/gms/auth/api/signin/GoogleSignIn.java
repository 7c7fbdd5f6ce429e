// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
