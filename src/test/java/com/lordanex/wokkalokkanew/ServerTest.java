/*
 * Runs WLServer against a BackendServer that records each request path, with its body, in
 * requests. The tests cover signing in before the first request and again once sessions are
 * dropped, a refused sign-in that stops further sending, and Utils.getPlayVersion passing only a
 * changed store version to the native side. A new server is created before each test and stopped
 * after it, so no test shares recorded requests with another.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer("anna", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void requestsSignInAndSignInAgainWhenAsked() throws Exception {
        // WLServer signs in with these saved credentials; the server accepts the pair it was built
        // with.
        MainActivity.saveAuth(TestApp.app(), "anna", "secret");

        assertTrue(WLServer.isOK(WLServer.request("/my/setgpsstatus", new JSONObject().put("gpsstatus", 1))));
        // With sessions dropped, the next request is refused, which leads to a fresh sign-in and a
        // resend.
        server.dropSessions();
        WLServer.sendSipDuration(42);
        String stop = WLServer.stopSipCallRequest("bob", false);

        // The duration appears twice: once refused after the sessions were dropped, then again
        // after the second sign-in.
        assertEquals(Arrays.asList(
                "/auth/login?service=1 {\"login\":\"anna\",\"password\":\"secret\"}",
                "/my/setgpsstatus {\"gpsstatus\":1}",
                "/my/setsipduration?sipDuration=42",
                "/auth/login?service=1 {\"login\":\"anna\",\"password\":\"secret\"}",
                "/my/setsipduration?sipDuration=42",
                "/chat/action?to=bob&action=stopSipVideoCall"), server.requests);
        assertTrue(WLServer.isOK(new JSONObject(stop)));
    }

    @Test
    public void aRefusedSignInSendsNothingMore() {
        MainActivity.saveAuth(TestApp.app(), "anna", "wrong");
        server.dropSessions();

        assertFalse(WLServer.isOK(WLServer.request("/my/setsipduration?sipDuration=1")));
        // Signed in before, the request goes out once and is refused; either way the last word is
        // the refused sign-in, and nothing is sent again.
        assertTrue(server.requests.size() <= 2);
        assertEquals("/auth/login?service=1 {\"login\":\"anna\",\"password\":\"wrong\"}", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void aNewerStoreVersionIsHandedOn() {
        // Clears recorded native calls so an onNewVersion left over from another test cannot
        // count.
        ShadowNativeFunctions.reset();
        server.storeVersion = "2.5.8";
        Utils.Companion.getInstance(TestApp.app()).getPlayVersion(TestApp.app());
        // Waits for the first lookup to reach the server before changing the version, so the two
        // lookups get different answers.
        TestApp.await(() -> server.requests.size() == 1);
        server.storeVersion = "2.6.0";
        Utils.Companion.getInstance(TestApp.app()).getPlayVersion(TestApp.app());

        TestApp.await(() -> TestApp.called("onNewVersion(2.6.0)"));
        // Only the second answer reached the native side; the first did not.
        assertFalse(TestApp.called("onNewVersion(2.5.8)"));
    }
}
