// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics (not served to this
// build). It only holds the collection setting that the app applies; no report is ever collected.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // This stub works even before FirebaseApp.initializeApp, while Firebase's getInstance
        // needs the default app.
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
