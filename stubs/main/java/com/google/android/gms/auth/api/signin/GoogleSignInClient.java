// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the sign-in screen's result is
// played by the caller through the result Intent's extras "id" and "idToken".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    final GoogleSignInOptions options;
    private boolean signedIn;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Intent getSignInIntent() {
        signedIn = true;
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    public Task<Void> signOut() {
        signedIn = false;
        return Tasks.forResult(null);
    }
}
