/*
 * Tests SIP calling through SipService and SipUtils, with native calls recorded by
 * ShadowNativeFunctions and outcomes set through ShadowSipUtils flags. The @Before clears recorded
 * calls, lets pjsip start and calls succeed, and saves account 100 with its server string and TLS
 * password, so each test starts from that account. Covered are: the service's call action saving a
 * new account and dialing without logging the password, a call tried up to three times, the call
 * duration counted down and reported to the native side and the backend, ending a call, startPjsip
 * taking its port from the URI, and restartService starting the service again.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;
import com.lordanex.wokkalokkanew.nativelib.ShadowSipUtils;
import com.lordanex.wokkalokkanew.sip.SipService;
import com.lordanex.wokkalokkanew.sip.SipUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** SIP calls through native-lib. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    @Before
    public void sipAccount() {
        ShadowNativeFunctions.reset();
        ShadowSipUtils.pjsipStarts = true;
        ShadowSipUtils.callSucceeds = true;
        SipUtils.getSipUtils(TestApp.app());
        // The server is saved as host:port in one string; the startPjsip records below show the
        // host and port split apart.
        SipUtils.saveSipAuth("100", "sip-pass", "sip.example:5060", "tls-pass", "key", false);
    }

    /**
     * Counts recorded native calls that start with the prefix; for example, "makeCall(" counts
     * each call attempt.
     */
    private static long calls(String prefix) {
        return ShadowNativeFunctions.calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void theActionStoresTheAccountAndCalls() {
        // The action reads call|number|name|password: 300 is dialed, and 101 with pass101 replaces
        // the saved account.
        Intent start = new Intent(TestApp.app(), SipService.class).putExtra("action", "call|300|101|pass101");
        Robolectric.buildService(SipService.class, start).create().startCommand(0, 1);

        assertEquals("101", PrefHelper.Companion.getSipName());
        assertEquals("pass101", PrefHelper.Companion.getSipPass());
        // Host and port 5060 come from the saved server string; the seventh argument is null
        // because no TLS key was set.
        assertTrue(TestApp.called("startPjsip(101, sip.example, pass101, 5060, null, null, null, tls-pass)"));
        assertTrue(TestApp.called("makeCall(300)"));
        // No log line may contain the password.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("pass101")));
    }

    @Test
    public void aFailedCallIsTriedTwiceMore() {
        ShadowSipUtils.callSucceeds = false;
        // With only "x" after the number and no password, the saved account is kept, as the last
        // check shows.
        Intent start = new Intent(TestApp.app(), SipService.class).putExtra("action", "call|300|x");
        Robolectric.buildService(SipService.class, start).create().startCommand(0, 1);
        assertEquals(1, calls("makeCall("));

        // Each retry is posted 3 s after the failure before it; the clock moves a second at a time.
        TestApp.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return calls("makeCall(") == 3;
        });
        // Ten more seconds bring no fourth attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, calls("makeCall("));
        assertEquals("100", PrefHelper.Companion.getSipName());
    }

    @Test
    public void theCallIsCountedDownAndItsDurationReported() throws Exception {
        BackendServer server = new BackendServer("anna", "secret");
        try {
            MainActivity.saveAuth(TestApp.app(), "anna", "secret");
            MainActivity.qt = true;
            // A duration of 2 counts down to 1 and then 0, each value going to setSipDuration; at
            // 0, pjsip stops and calling ends.
            ShadowNativeFunctions.sipDuration = 2;
            SipUtils.getSipUtils(TestApp.app()).setCallDetails(true, true);
            assertTrue(TestApp.called("setSipCalling(true)"));

            TestApp.await(() -> TestApp.called("stopPjsip()"));
            assertTrue(TestApp.called("setSipDuration(1)"));
            assertTrue(TestApp.called("setSipDuration(0)"));
            assertTrue(TestApp.called("setSipCalling(false)"));
            // The final 0 also goes to the backend, which is why a server and saved sign-in
            // details are set up here.
            TestApp.await(() -> server.requests.contains("/my/setsipduration?sipDuration=0"));
            assertFalse(SipUtils.calling.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void endingACallStopsItAndPortsChooseTheTransport() {
        // Marks a call as in progress so endSipCall has one to end.
        SipUtils.calling.set(true);
        SipUtils.endSipCall(TestApp.app());
        assertFalse(SipUtils.calling.get());
        assertTrue(TestApp.called("endCall()"));

        PrefHelper.Companion.setTlsKey("tls-key");
        // The port comes from the URI, 5061 here, and the key set just above now appears in the
        // call.
        SipUtils.startPjsipService(TestApp.app(), "sip:200@sip.example:5061");
        assertTrue(TestApp.called("startPjsip(100, sip.example, sip-pass, 5061, null, null, tls-key, tls-pass)"));
        // A non-numeric port makes makeSipCall return false.
        assertFalse(SipUtils.getSipUtils(TestApp.app()).makeSipCall("sip:200@sip.example:port"));
    }

    @Test
    public void restartStopsAndStartsTheServiceAgain() {
        shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION);
        shadowOf(TestApp.app()).grantPermissions(android.Manifest.permission.USE_SIP, android.Manifest.permission.RECORD_AUDIO);
        SipUtils sipUtils = SipUtils.getSipUtils(TestApp.app());
        sipUtils.sipAction = "call|300|x";
        // restartService first stops pjsip, then after a delay starts SipService again with the
        // stored sipAction.
        sipUtils.restartService();
        TestApp.await(() -> TestApp.called("stopPjsip()"));
        // Three seconds of main-looper time let the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());
        // The new service carries the sipAction set above as its action extra.
        assertEquals("call|300|x", started.getStringExtra("action"));
    }
}
