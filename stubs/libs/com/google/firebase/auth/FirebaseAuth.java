/*
 * Stand-in for the Firebase Authentication sign-in service (com.google.firebase:firebase-auth),
 * which no registry serves. The app never signs in to it, so there is never a current user.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
