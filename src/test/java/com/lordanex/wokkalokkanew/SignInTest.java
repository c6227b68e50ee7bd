/*
 * Follows Google and VK sign-in from MainActivity. Each login starts an activity for a result, and
 * a successful result with an account id makes the native side receive registrateWithToken, with a
 * login built from the provider and the id plus a JSON body naming the source and token. Cancelled
 * results, results without an id, and logout register nothing. ShadowNativeFunctions.calls keeps
 * each native call as a string, which registration parses.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Finds the first recorded registration for this login and parses the text between the first
     * ", " and the final parenthesis; for example, "registrateWithToken(google_42, {...})" yields
     * "{...}".
     */
    private static JSONObject registration(String login) throws Exception {
        for (String call : ShadowNativeFunctions.calls) {
            if (call.startsWith("registrateWithToken(" + login + ", ")) {
                return new JSONObject(call.substring(call.indexOf(", ") + 2, call.length() - 1));
            }
        }
        // If no call matches, the test fails with the login named.
        throw new AssertionError("no registration for " + login);
    }

    @Test
    public void googleAccountRegistersWithItsToken() throws Exception {
        MainActivity main = TestApp.start().get();
        MainActivity.googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("YOUR_OAUTH_CLIENT_ID", signIn.intent.getStringExtra("serverClientId"));

        // The result extras give login google_42 and the IdToken field "tok".
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "42").putExtra("idToken", "tok"));

        JSONObject info = registration("google_42");
        assertEquals("google", info.getString("source"));
        assertEquals("tok", info.getString("IdToken"));
    }

    @Test
    public void vkAccountRegistersWithItsToken() throws Exception {
        MainActivity main = TestApp.start().get();
        MainActivity.vkLogin();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.VK_AUTH, login.requestCode);

        // user_id is passed as an int here; the login becomes vk_7.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", 7).putExtra("access_token", "vk-tok"));

        assertEquals("vk", registration("vk_7").getString("source"));
    }

    @Test
    public void aResultWithoutAnAccountOrCancelledRegistersNothing() {
        MainActivity main = TestApp.start().get();
        MainActivity.googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // An OK result with no id, then a CANCELED result with an id: neither one registers.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("id", "42"));
        MainActivity.vkLogin();
        ShadowActivity.IntentForResult vk = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(vk.intent, Activity.RESULT_OK, new Intent());
        // Logout is included so that its native calls are checked as well.
        MainActivity.googleLogout();

        for (String call : ShadowNativeFunctions.calls) {
            assertTrue(call, !call.startsWith("registrateWithToken"));
        }
    }
}
