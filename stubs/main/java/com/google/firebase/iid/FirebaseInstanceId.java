// Stand-in for Firebase (app setup, crash reporting and push tokens; services not rebuilt): keeps
// what it is given.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /** One token per install. */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return instance; }

    public String getToken() { return token; }
}
