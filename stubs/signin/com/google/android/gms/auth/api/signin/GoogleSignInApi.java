// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
//
// No account chooser: the host (a test or the start run) answers the request started with
// getSignInIntent by sending back a result Intent with the string extras
//   "email"       the account's e-mail (required; without it the sign-in is cancelled, status 12501)
//   "displayName" optional, defaults to the part of the e-mail before '@'
//   "photoUrl"    optional; without it the account has no photo (a null Uri)
// The id token of the account is its e-mail. The last signed-in account is kept for the process,
// so silentSignIn answers it at once; with none it answers status 4 (sign-in required).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    static volatile GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (TextUtils.isEmpty(email)) return new GoogleSignInResult(null, new Status(12501));
        lastAccount = new GoogleSignInAccount(email, data.getStringExtra("displayName"), data.getStringExtra("photoUrl"));
        return new GoogleSignInResult(lastAccount, new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = lastAccount;
        return new OptionalPendingResult<>(new GoogleSignInResult(account, new Status(account == null ? 4 : 0)), account != null);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastAccount = null;
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        lastAccount = null;
        return new PendingResult<>(new Status(0));
    }
}
