/*
 * Stand-in for the Firebase Crashlytics crash-reporting service
 * (com.google.firebase:firebase-crashlytics), which cannot start here: keys are accepted and sent
 * nowhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
    }
}
