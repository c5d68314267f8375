/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): crash reporting is a remote
 * service, so this only keeps the user id it is given and reports nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
