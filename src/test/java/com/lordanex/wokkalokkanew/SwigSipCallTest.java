/*
 * Drives SIP video calls end to end under Robolectric. A local BackendServer records requests, and
 * app and SIP credentials are saved before each test. SipUtils.makeSwigSipCall opens a call screen
 * and queues commands for SwigSipService, which deliverServiceCommands hands to one service
 * instance until none remain. Network events are played by editing CallInfo, buddy and account
 * objects and firing their callbacks. Outcomes are read from the service's static fields, the
 * screens' views and the backend's request log. Each test ends by stopping the service and then
 * the backend.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;
import com.lordanex.wokkalokkanew.sip.SipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.custom_classes.MyBuddy;
import org.pjsip.pjsua2.custom_classes.MyCall;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_buddy_status;
import org.pjsip.pjsua2.service.SwigSipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** SIP video calls through the pjsua2 stack. */
@RunWith(RobolectricTestRunner.class)
public class SwigSipCallTest {
    /**
     * The local backend, signed in as "anna". Its request log is where the stopSipVideoCall
     * notices are looked for.
     */
    private BackendServer server;
    /**
     * Built on the first SwigSipService command of a test and reused for later commands, as
     * Android keeps one running service. It starts null in each test because JUnit makes a new
     * instance per test method.
     */
    private ServiceController<SwigSipService> sip;

    @Before
    public void signedInWithASipAccount() throws Exception {
        server = new BackendServer("anna", "secret");
        MainActivity.saveAuth(TestApp.app(), "anna", "secret");
        // The SIP server address carries port 5061; the remaining arguments are the SIP password,
        // the TLS password, the key and the server debug flag.
        SipUtils.saveSipAuth("100", "sip-pass", "sip.example:5061", "tls-pass", "key", false);
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.USE_SIP);
        // The phone's media player reads the dial tone: 4 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Starting MainActivity sets MainActivity.inst, which makeSwigSipCall is given as its
        // context.
        TestApp.start();
    }

    @After
    public void stopTheStack() {
        // The stop request is only a queued command, so it must be delivered while the backend is
        // still running.
        SwigSipService.stopSipServiceCommand(TestApp.app());
        deliverServiceCommands();
        server.stop();
    }

    /** Plays Android delivering the service commands the app sent, in order, and the service's jobs. */
    private void deliverServiceCommands() {
        // Handling a command can queue further commands, so passes repeat until one finds no
        // SwigSipService command.
        for (boolean any = true; any; ) {
            // The list is copied before clearing so that commands queued while these are handled
            // land in the next pass.
            List<Intent> commands = new ArrayList<>(shadowOf(TestApp.app()).getAllStartedServices());
            shadowOf(TestApp.app()).clearStartedServices();
            any = false;
            for (Intent command : commands) {
                // Commands for other services are cleared but not run.
                if (!SwigSipService.class.getName().equals(command.getComponent().getClassName())) continue;
                if (sip == null) sip = Robolectric.buildService(SwigSipService.class, command).create();
                // Each command reaches the same service instance through onStartCommand with flags
                // 0 and start id 1.
                sip.withIntent(command).startCommand(0, 1);
                any = true;
            }
            if (sip != null) {
                CountDownLatch done = new CountDownLatch(1);
                // A marker job is queued through the service's private enqueueJob and awaited, so
                // the loop moves on only after the service's job runner has reached it.
                ReflectionHelpers.callInstanceMethod(sip.get(), "enqueueJob",
                        ReflectionHelpers.ClassParameter.from(Runnable.class, (Runnable) done::countDown));
                TestApp.await(() -> done.getCount() == 0);
            }
            // Running the main looper lets posted UI work and any new commands happen before the
            // next pass checks.
            TestApp.idle();
        }
    }

    /**
     * Edits the call's info object in place, then fires onCallState so the app reads the new
     * state. Any state other than CONFIRMED is labelled DISCONNECTED.
     */
    private static void callState(MyCall call, int state) throws Exception {
        CallInfo info = call.getInfo();
        info.setState(state);
        info.setStateText(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? "CONFIRMED" : "DISCONNECTED");
        info.setLastReason("Normal call clearing");
        call.onCallState(new OnCallStateParam());
        TestApp.idle();
    }

    /** Plays the network bringing a call to the account. */
    private static void incomingCall(int callId, String remoteUri) {
        // The call is made known under its id and remote URI before the account's handler is told
        // of it.
        Call.incoming(callId, remoteUri);
        OnIncomingCallParam incoming = new OnIncomingCallParam();
        incoming.setCallId(callId);
        SwigSipService._account.onIncomingCall(incoming);
        TestApp.idle();
    }

    @Test
    public void anOutgoingCallConnectsAndIsHungUp() throws Exception {
        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example:5061", "555", "bob", "Bob", false);
        Intent screen = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        // 101 is the start mode these tests use for an outgoing call screen, and 100 for the
        // answer screen.
        assertEquals(101, screen.getIntExtra("startMode", 0));

        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class, screen).create().start().resume();
        assertNotNull("the dial tone from the assets", ReflectionHelpers.getField(callScreen.get(), "_dailPlayer"));
        deliverServiceCommands();
        assertTrue(SwigSipService.isStarted());
        // The account id keeps the host but takes port 5060, although the address was saved with
        // 5061.
        assertEquals("sip:100@sip.example:5060", SwigSipService._account.cfg.getIdUri());

        MyBuddy buddy = SwigSipService._account.buddyList.get(0);
        // Marking the callee's subscription active and online, then delivering commands, lets the
        // dial go ahead.
        buddy.getInfo().setSubState(pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE);
        buddy.getInfo().getPresStatus().setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
        buddy.onBuddyState();
        deliverServiceCommands();
        MyCall call = SwigSipService._currentCall.getSipCall();
        // The dialled URI is likewise rewritten from port 5061 to 5060.
        assertEquals("sip:200@sip.example:5060", call.getInfo().getRemoteUri());

        callState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        assertEquals(View.VISIBLE, callScreen.get().findViewById(R.id.call_layout).getVisibility());
        assertEquals(View.GONE, callScreen.get().findViewById(R.id.income_call_layout).getVisibility());

        // Hanging up finishes the screen, tells the backend to stop the video call to login "bob",
        // drops and deletes the call, and stops the stack.
        callScreen.get().findViewById(R.id.btCallCancelOut).performClick();
        assertTrue(callScreen.get().isFinishing());
        TestApp.await(() -> server.requests.contains("/chat/action?to=bob&action=stopSipVideoCall"));
        deliverServiceCommands();
        assertNull(SwigSipService._currentCall);
        assertTrue(call.isDeleted());
        assertTrue(!SwigSipService.isStarted());
    }

    @Test
    public void aRemoteDisconnectClosesTheScreen() throws Exception {
        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example", "555", "bob", "Bob", false);
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(TestApp.app()).getNextStartedActivity()).create().start().resume();
        deliverServiceCommands();
        MyCall call = SwigSipService._currentCall.getSipCall();

        // A disconnect from the far side closes the screen just as a local hang-up does, including
        // the stop notice to the backend.
        callState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);

        assertTrue(callScreen.get().isFinishing());
        TestApp.await(() -> server.requests.contains("/chat/action?to=bob&action=stopSipVideoCall"));
        deliverServiceCommands();
        assertTrue(!SwigSipService.isStarted());
    }

    @Test
    public void anIncomingCallIsAnsweredWhenTheServiceWasStartedToAnswer() throws Exception {
        // The service is started in answer mode before any call arrives, so the call that comes
        // next is answered at once.
        SwigSipService.startSipServiceCommand(TestApp.app(), SwigSipService.ANSWER_CALL);
        deliverServiceCommands();
        incomingCall(7, "\"Bob\" <sip:200@sip.example>");

        assertNotNull(SwigSipService._currentCall);
        MyCall call = SwigSipService._currentCall.getSipCall();
        assertEquals(7, call.getId());
        // Answering replies with 200 OK.
        assertEquals(pjsip_status_code.PJSIP_SC_OK, call.getLastParam().getStatusCode());
    }

    @Test
    public void theWatchScreenDialsAtOnceAndFollowsTheCall() throws Exception {
        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example:5061", "555", "bob", "Bob", false);
        // The CallActivity intent is discarded; WatchCallActivity stands in as the screen for this
        // call.
        shadowOf(TestApp.app()).getNextStartedActivity();
        Intent watch = new Intent(TestApp.app(), WatchCallActivity.class).putExtra("startMode", 101)
                .putExtra("sipAddress", "sip:200@sip.example:5061");
        ActivityController<WatchCallActivity> screen = Robolectric.buildActivity(WatchCallActivity.class, watch).create().start().resume();
        // The caller's name comes from the call data makeSwigSipCall stored, before the service
        // has dialled.
        assertEquals("Bob", ((TextView) screen.get().findViewById(R.id.tvCallerInfo)).getText().toString());
        deliverServiceCommands();
        MyCall call = SwigSipService._currentCall.getSipCall();

        callState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        // Once confirmed, the call-type panel is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.layoutCallType).getVisibility());
        callState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        assertTrue(screen.get().isFinishing());
        TestApp.await(() -> server.requests.contains("/chat/action?to=bob&action=stopSipVideoCall"));
        deliverServiceCommands();
        assertTrue(!SwigSipService.isStarted());
    }

    @Test
    public void anIncomingCallShowsTheCallerTheNativeSideKnows() throws Exception {
        // The packed form is address, login, phone and name joined by '&'.
        ShadowNativeFunctions.callContact = "sip:200@sip.example&bob&555&Bob";
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class,
                new Intent(TestApp.app(), CallActivity.class).putExtra("startMode", 100)).create().start().resume();
        callScreen.get().findViewById(R.id.btCallAnswer).performClick();
        deliverServiceCommands();
        // The remote side shows only "200", yet the screen ends up with "Bob" from the native data
        // because its address matches.
        incomingCall(8, "\"200\" <sip:200@sip.example>");
        callState(SwigSipService._currentCall.getSipCall(), pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        assertEquals("Bob", ((TextView) callScreen.get().findViewById(R.id.tvCallerInfo)).getText().toString());

        ((ViewGroup) callScreen.get().findViewById(R.id.call_layout)).getChildAt(0).performClick();
        TestApp.await(() -> server.requests.contains("/chat/action?to=bob&action=stopSipVideoCall"));
    }

    @Test
    public void aCheckerLeftFromACancelledCallDoesNotEndTheNextCall() throws Exception {
        // Taken before the first call so the wait below is measured from when its checker could
        // have been started.
        long started = System.currentTimeMillis();
        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example", "555", "bob", "Bob", false);
        ActivityController<CallActivity> first = Robolectric.buildActivity(CallActivity.class,
                shadowOf(TestApp.app()).getNextStartedActivity()).create().start().resume();
        deliverServiceCommands();
        first.get().findViewById(R.id.btCallCancelOut).performClick();
        deliverServiceCommands();
        // Cancelling the first call clears the checker field.
        assertNull(ReflectionHelpers.getStaticField(SwigSipService.class, "_callChecker"));

        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example", "555", "bob", "Bob", false);
        ActivityController<CallActivity> second = Robolectric.buildActivity(CallActivity.class,
                shadowOf(TestApp.app()).getNextStartedActivity()).create().start().resume();
        deliverServiceCommands();
        callState(SwigSipService._currentCall.getSipCall(), pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);

        // The checker's Timer runs on the wall clock: the first call's would end this one 40 s on.
        Thread.sleep(Math.max(0, started + 43000 - System.currentTimeMillis()));
        TestApp.idle();
        deliverServiceCommands();
        assertFalse(second.get().isFinishing());
        assertTrue(SwigSipService.isStarted());
    }

    @Test
    public void packedContactDataFillsTheCallOnlyForItsAddress() {
        MyCall call = new MyCall(null, 3, "200@sip.example", null, null, null, true);
        // Data for a different address is ignored.
        call.setContactDataPackedInString("sip:300@sip.example&carl&777&Carl");
        assertNull(call.getCallLogin());
        // Three fields are too few, so nothing is filled.
        call.setContactDataPackedInString("sip:200@sip.example&bob&555");
        assertNull(call.getCallLogin());
        call.setContactDataPackedInString("sip:200@sip.example&bob&555&Bob&extra");
        assertEquals("Bob", call.getCallName());
        assertEquals("555", call.getCallPhone());
    }

    @Test
    public void aCallWithoutAnAddressOpensNoScreen() {
        // With a null address the call is dropped before any screen is started.
        SipUtils.makeSwigSipCall(MainActivity.inst, null, "555", "bob", "Bob", false);
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
    }

    @Test
    public void aChangedTlsKeyOrServerFlagAloneIsSaved() {
        // Only the key and the debug flag differ from the saved values, and both are still stored;
        // true is stored as 1.
        SipUtils.saveSipAuth("100", "sip-pass", "sip.example:5061", "tls-pass", "new-key", true);
        assertEquals("new-key", PrefHelper.Companion.getTlsKey());
        assertEquals(1, PrefHelper.Companion.getIsServerDebug());
    }

    @Test
    public void aCallOnTheTlsPortHasATlsTransport() {
        // The port argument "5061" is the one that selects TLS.
        SwigSipService.loadCallData("sip:200@sip.example:5061", "555", "bob", "Bob", "5061");
        SwigSipService.startCallServiceCommand(TestApp.app(), "sip:200@sip.example:5061");
        deliverServiceCommands();
        assertTrue(SwigSipService._endpoint.transports.contains(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS));
    }

    @Test
    public void aStackThatFailedToStartStartsAgainAndACallMeanwhileDoesNotCrashIt() {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        // Every thread's uncaught exceptions are collected instead of crashing, so crashes on
        // service worker threads are seen too; the old handler comes back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // An empty server address makes the stack fail to start.
            SipUtils.saveSipAuth("100", "sip-pass", "", "tls-pass", "key", false);
            SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example", "555", "bob", "Bob", false);
            Robolectric.buildActivity(CallActivity.class, shadowOf(TestApp.app()).getNextStartedActivity()).setup();
            deliverServiceCommands();
            assertFalse(SwigSipService.isStarted());
            // The call made while the stack is down must not throw on any thread.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }

        // With a usable address, a CANCEL_CALL command is enough to bring the stack up again.
        SipUtils.saveSipAuth("100", "sip-pass", "sip.example", "tls-pass", "key", false);
        SwigSipService.startSipServiceCommand(TestApp.app(), SwigSipService.CANCEL_CALL);
        deliverServiceCommands();
        assertTrue(SwigSipService.isStarted());
    }

    @Test
    public void aCallWaitingBesideTheOutgoingCallLeavesItOnTheScreen() throws Exception {
        // The stack is up before the outgoing call, so the incoming call below reaches a live
        // account.
        SwigSipService.startSipServiceCommand(TestApp.app(), SwigSipService.CANCEL_CALL);
        deliverServiceCommands();
        SipUtils.makeSwigSipCall(MainActivity.inst, "sip:200@sip.example", "555", "bob", "Bob", false);
        ActivityController<WatchCallActivity> screen = Robolectric.buildActivity(WatchCallActivity.class,
                new Intent(TestApp.app(), WatchCallActivity.class).putExtra("startMode", 101)).setup();

        // Before the outgoing call is dialed, another call rings, changes its media and is gone.
        incomingCall(9, "\"Carl\" <sip:300@sip.example>");
        // A call arriving beside the outgoing one is kept in _incomeCall, not _currentCall.
        MyCall waiting = SwigSipService._incomeCall.getSipCall();
        waiting.onCallMediaState(new OnCallMediaStateParam());
        TestApp.idle();
        callState(waiting, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        // Only the waiting call ended, so the outgoing call's screen stays open.
        assertFalse(screen.get().isFinishing());

        deliverServiceCommands();
        callState(SwigSipService._currentCall.getSipCall(), pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        // The outgoing call still goes through afterwards and drives the same screen.
        assertEquals(View.GONE, screen.get().findViewById(R.id.layoutCallType).getVisibility());
    }

    @Test
    public void pausingTheCallScreenLeavesTheSurfacesToTheirViews() {
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class,
                new Intent(TestApp.app(), CallActivity.class).putExtra("startMode", 100)).setup();
        // What the surface views' callbacks hand the screen during a video call.
        Surface video = new Surface(new SurfaceTexture(0));
        Surface preview = new Surface(new SurfaceTexture(1));
        CallActivity._vidWinSurface = video;
        // The static fields are set as the surface callbacks would set them.
        CallActivity._vidPrevSurface = preview;

        callScreen.pause().resume();
        // Pausing and resuming must leave both surfaces valid, since the views own them.
        assertTrue(video.isValid());
        assertTrue(preview.isValid());
    }
}
