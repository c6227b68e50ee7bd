// Stand-in for Firebase (app setup, crash reporting and push tokens; services not rebuilt): keeps
// what it is given.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;
    /** Every exception recorded, in order. */
    public final List<Throwable> recorded = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setUserId(String id) { userId = id; }

    public void recordException(Throwable throwable) { recorded.add(throwable); }
}
