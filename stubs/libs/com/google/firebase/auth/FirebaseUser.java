/*
 * Stand-in for the Firebase Authentication user (com.google.firebase:firebase-auth), which no
 * registry serves: the members the app reads. The stand-in FirebaseAuth never has a user.
 */
package com.google.firebase.auth;

import android.net.Uri;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract Uri getPhotoUrl();

    public abstract boolean isEmailVerified();
}
