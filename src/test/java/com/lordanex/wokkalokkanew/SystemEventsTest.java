/*
 * Feeds system broadcasts to the app and checks what follows. GPS provider changes, boot and
 * shutdown go straight to a new BootReceiver, and connectivity changes go to the receivers the app
 * registered at runtime, found and called by hand. GPS changes stop or start LocationService and
 * report the GPS status, through the native side or to the local backend once the app is paused.
 * Boot and shutdown update the location preferences, and connectivity flips decide whether
 * WLServer sends requests at all.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.location.LocationService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** GPS on and off, boot, shutdown and connectivity broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /**
     * Calls the receiver directly rather than broadcasting, then runs the main looper for any work
     * it posted.
     */
    private static void receive(String action) {
        new BootReceiver().onReceive(TestApp.app(), new Intent(action));
        TestApp.idle();
    }

    @Test
    public void gpsOffStopsTrackingAndOnStartsItAgain() throws Exception {
        // The tracking singleton is dropped before start() so it is rebuilt with this test's
        // Application.
        TestApp.newTrackingProcess();
        TestApp.start();
        shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestApp.app(), LocationService.class);
        // LocationService is reported as running so that turning GPS off has a service to stop.
        shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        TestApp.gps(false);
        receive("android.location.PROVIDERS_CHANGED");
        assertEquals(LocationService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
        // With the app in the foreground, the GPS status goes to the native side.
        assertTrue(TestApp.called("pushGpsStatus(false)"));

        // In the background the status goes to the server instead.
        shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        // Pausing MainActivity puts the app in the background for the next status change.
        MainActivity.inst.onPause();
        BackendServer server = new BackendServer("anna", "secret");
        try {
            MainActivity.saveAuth(TestApp.app(), "anna", "secret");
            TestApp.gps(true);
            receive("android.location.PROVIDERS_CHANGED");
            // Turning GPS back on starts LocationService and sends status 1 to the backend.
            assertEquals(LocationService.class.getName(), shadowOf(TestApp.app()).getNextStartedService().getComponent().getClassName());
            TestApp.await(() -> server.requests.contains("/my/setgpsstatus {\"gpsstatus\":1}"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void bootAndShutdown() {
        PrefHelper.Companion.setLocationIsRun(true);
        // The preferences are set to the opposite of what shutdown is checked to leave.
        PrefHelper.Companion.setNeedRestart(false);
        shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION);

        receive(Intent.ACTION_BOOT_COMPLETED);
        receive(Intent.ACTION_SHUTDOWN);

        assertFalse(PrefHelper.Companion.getLocationIsRun());
        // Shutdown clears the running flag and sets the restart flag.
        assertTrue(PrefHelper.Companion.getNeedRestart());
        // WLApplication's battery receiver and the one boot adds.
        assertEquals(2, shadowOf(TestApp.app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }

    /** Android 7 and later deliver CONNECTIVITY_CHANGE only to receivers registered at runtime. */
    private static void connectivityChanged() {
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        for (ShadowApplication.Wrapper registered : shadowOf(TestApp.app()).getRegisteredReceivers()) {
            // Only receivers whose filter matches the connectivity action are called.
            if (registered.intentFilter.matchAction(change.getAction())) registered.broadcastReceiver.onReceive(TestApp.app(), change);
        }
    }

    @Test
    public void connectivityChangesReachTheServerClientOnlyWhenTheyFlip() throws Exception {
        // The app started with no network.
        ConnectivityManager cm = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Resetting _isInit makes WLServer set itself up again, so it sees the network as missing.
        ReflectionHelpers.setStaticField(WLServer.class, "_isInit", false);
        BackendServer server = new BackendServer("anna", "secret");
        try {
            MainActivity.saveAuth(TestApp.app(), "anna", "secret");
            // While offline a request returns null and nothing reaches the backend.
            assertNull(WLServer.request("/my/setsipduration?sipDuration=1"));
            assertTrue(server.requests.isEmpty());

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The flip from offline to Wi-Fi reaches the client, and requests go out again.
            connectivityChanged();
            assertTrue(WLServer.isOK(WLServer.request("/my/setsipduration?sipDuration=2")));

            // The same state again is dropped, so a client told otherwise stays offline.
            WLServer.onNetworkChanged(false);
            int sent = server.requests.size();
            connectivityChanged();
            assertNull(WLServer.request("/my/setsipduration?sipDuration=3"));
            // The repeated connected state changed nothing, so the client stayed offline and sent
            // nothing.
            assertEquals(sent, server.requests.size());
        } finally {
            server.stop();
        }
    }
}
