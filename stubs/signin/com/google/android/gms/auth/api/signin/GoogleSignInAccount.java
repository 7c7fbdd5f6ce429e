// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, String photoUrl) {
        this.email = email;
        this.displayName = displayName != null ? displayName : email.split("@")[0];
        this.photoUrl = photoUrl != null ? Uri.parse(photoUrl) : null;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    // The game-server stand-in reads the player from this token.
    public String getIdToken() {
        return email;
    }
}
