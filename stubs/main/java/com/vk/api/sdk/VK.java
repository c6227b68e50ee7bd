// Stand-in for the VK SDK's sign-in (a sign-in service, not rebuilt): the login screen's result is
// played by the caller through the result Intent's extras "user_id" and "access_token".
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public class VK {
    public static final String ACTION_LOGIN = "com.vk.api.sdk.LOGIN";
    /** The request code the login screen is started with. */
    public static final int AUTH_REQUEST_CODE = 282;
    private static Context context;

    public static void initialize(Context appContext) { context = appContext.getApplicationContext(); }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("scopes", scopes.toString());
        activity.startActivityForResult(intent, AUTH_REQUEST_CODE);
    }

    /** False when the result is not the login screen's; a result without a token fails. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        } else {
            callback.onLogin(new VKAccessToken(data.getIntExtra("user_id", 0), data.getStringExtra("access_token")));
        }
        return true;
    }
}
