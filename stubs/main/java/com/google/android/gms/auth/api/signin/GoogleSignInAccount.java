// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the sign-in screen's result is
// played by the caller through the result Intent's extras "id" and "idToken".
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    GoogleSignInAccount(String id, String idToken) { this.id = id; this.idToken = idToken; }
    public String getId() { return id; }
    public String getIdToken() { return idToken; }
}
