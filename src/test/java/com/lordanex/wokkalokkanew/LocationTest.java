/*
 * Tests location tracking: LocationServiceApi starting and stopping LocationService, the tracking
 * mode kept in PrefHelper, and where a fix goes once LocationUpdatesBroadcastReceiver gets it.
 * With MainActivity in the foreground a fix reaches the native side as onPointReceived. Otherwise
 * it is stored in DBHelper's location table, and with GEOService send-all on it is uploaded to
 * BackendServer and leaves the table. Storing and uploading run on new threads, so deliver()
 * collects the threads that appeared during the broadcast and fix() joins them before checking.
 * Setup gives each test a new tracking process with location permission, GPS on, mode 60,
 * visibility on, send-all off and an empty location table.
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
import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.lordanex.wokkalokkanew.backend.BackendServer;
import com.lordanex.wokkalokkanew.location.LocationService;
import com.lordanex.wokkalokkanew.location.LocationServiceApi;
import com.lordanex.wokkalokkanew.location.LocationUtils;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Grows by one with each fix, so every longitude and time differs. The first fix gets 37.61
     * and base time + 1, and the second gets 38.61 and base time + 2.
     */
    private int fixes;

    @Before
    public void permittedWithGpsOn() {
        TestApp.newTrackingProcess();
        shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION);
        TestApp.gps(true);
        PrefHelper.Companion.setMode(60);
        PrefHelper.Companion.setInvis(false);
        GEOService.setSendAll(false);
        DBHelper db = DBHelper.instance(TestApp.app());
        db.getWritableDatabase().delete(DBHelper.LOCATION_TABLE, null, null);
    }

    /** Sends fixes in one result as the fused provider does; answers the threads that store or upload them. */
    private Set<Thread> deliver(int count) {
        // Snapshot of the live threads, used to tell which threads the broadcast started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Location> locations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Location location = new Location("fused");
            location.setLatitude(55.75);
            location.setLongitude(37.61 + fixes++);
            location.setTime(1700000000000L + fixes);
            locations.add(location);
        }
        Intent intent = new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES).setPackage(TestApp.app().getPackageName());
        // The fused provider's result extra; the receiver reads the fixes from it.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(locations));
        TestApp.app().sendBroadcast(intent);
        // Runs the queued broadcast so the receiver handles the fixes before the thread scan.
        TestApp.idle();
        Set<Thread> started = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Keeps only new threads with Java's default "Thread-N" name, leaving out named system
            // and pool threads.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) started.add(thread);
        }
        return started;
    }

    /** Sends a fix, and waits for the threads that store or upload it. */
    private void fix() throws InterruptedException {
        // Waits up to 10 s on each thread, so a hung upload cannot block the test for ever.
        for (Thread thread : deliver(1)) thread.join(10000);
    }

    private static long stored() {
        return DBHelper.instance(TestApp.app()).recordsCount(DBHelper.LOCATION_TABLE);
    }

    /**
     * Makes ActivityManager report LocationService as running, so calls that look for a running
     * service find one.
     */
    private static void locationServiceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestApp.app(), LocationService.class);
        ActivityManager am = (ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
    }

    @Test
    public void trackingStartsStopsAndFixesReachTheNativeSideOrTheServer() throws Exception {
        LocationServiceApi.startLocationService(TestApp.app());
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The tracking mode, here 60, is passed to the service as trackInterval.
        assertEquals(60L, started.getLongExtra("trackInterval", 0));

        TestApp.start();
        fix();
        // The app is in the foreground, so the fix went to the native side as JSON beginning with
        // the latitude.
        assertTrue(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("onPointReceived({\"lat\":55.75")));

        BackendServer server = new BackendServer("anna", "secret");
        try {
            MainActivity.saveAuth(TestApp.app(), "anna", "secret");
            // Pausing the activity moves the app out of the foreground, so the next fix is stored.
            MainActivity.inst.onPause();
            fix();
            // Send-all is off, so the fix stays in the table.
            assertEquals(1, stored());
            GEOService.setSendAll(true);
            fix();
            assertEquals(2, server.coords.size());
            assertEquals(0, stored());
            // With send-all on, the stored fix and the new one are both uploaded and the table
            // empties. The uploaded JSON carries no local id.
            assertFalse(server.coords.get(0).has("id"));
        } finally {
            server.stop();
        }

        locationServiceRunning();
        LocationServiceApi.stopLocationService(TestApp.app());
        assertEquals(LocationService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void modeZeroNoPermissionOrGpsOffKeepTrackingStopped() {
        PrefHelper.Companion.setMode(0);
        LocationServiceApi.startLocationService(TestApp.app());
        PrefHelper.Companion.setMode(60);
        TestApp.gps(false);
        LocationServiceApi.startLocationService(TestApp.app());
        TestApp.gps(true);
        shadowOf(TestApp.app()).denyPermissions(TestApp.LOCATION);
        LocationServiceApi.startLocationService(TestApp.app());

        // Mode 0, GPS off and a missing permission each stop the start, so no service was started
        // at all.
        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void fixesDeliveredTogetherGoUpOnceEach() throws Exception {
        BackendServer server = new BackendServer("anna", "secret");
        try {
            MainActivity.saveAuth(TestApp.app(), "anna", "secret");
            MainActivity.isForeground = false;
            GEOService.setSendAll(true);
            Set<Thread> threads = new HashSet<>();
            // The server holds the first upload until the other two fixes wait to send theirs.
            synchronized (server.coords) {
                threads.addAll(deliver(3));
                // Counts threads blocked on a monitor inside sendLocationMessage. Exactly two
                // means both later fixes are waiting behind the held first upload.
                TestApp.await(() -> threads.stream().filter(t -> t.getState() == Thread.State.BLOCKED
                        && t.getStackTrace()[0].getMethodName().equals("sendLocationMessage")).count() == 2);
            }
            for (Thread thread : threads) thread.join(10000);
            assertEquals(3, server.coords.size());
            // Three distinct bodies means each fix went up once, and none went up twice or not at
            // all.
            assertEquals(3, server.coords.stream().map(Object::toString).distinct().count());
            assertEquals(0, stored());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUploadKeepsTheFixes() throws Exception {
        MainActivity.isForeground = false;
        GEOService.setSendAll(true);
        // No server runs in this test, so each upload fails.
        fix();
        fix();
        // Both fixes stay stored after their uploads fail.
        assertEquals(2, stored());
    }

    @Test
    public void inTheForegroundSendAllIsHandedToTheNativeSideOnce() throws Exception {
        TestApp.start();
        GEOService.setSendAll(true);
        fix();
        fix();
        // In the foreground, send-all is passed to the native side once over two fixes, and
        // nothing is stored.
        assertEquals(1, ShadowNativeFunctions.calls.stream().filter("sendMapPoint()"::equals).count());
        assertEquals(0, stored());
    }

    @Test
    public void invisibilityStopsTrackingAndMarksTheFixes() throws Exception {
        TestApp.start();
        locationServiceRunning();
        MainActivity.setInvis(true);
        // Turning invisibility on stops the running location service.
        assertEquals(LocationService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());

        fix();
        String point = ShadowNativeFunctions.calls.stream().filter(c -> c.startsWith("onPointReceived(")).findFirst().get();
        // Strips the 16-character "onPointReceived(" prefix and the closing bracket. The fix JSON
        // left over is marked invis.
        assertTrue(new JSONObject(point.substring(16, point.length() - 1)).getBoolean("invis"));
    }

    @Test
    public void theServiceFollowsTheFusedProviderAndTheApiAsksForTheLastFixOrANewMode() {
        LocationServiceApi.requestLastLocation(TestApp.app());
        Intent lastFix = shadowOf(TestApp.app()).getNextStartedService();
        LocationService service = Robolectric.buildService(LocationService.class, lastFix).create().startCommand(0, 1).get();
        assertTrue(PrefHelper.Companion.getLocationIsRun());
        // The service records that it runs and shows its foreground notification with id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());

        LocationServiceApi.setTrackingMode(TestApp.app(), 0);
        assertEquals(0, PrefHelper.Companion.getMode());
        // Mode 0 is saved, and it starts no service.
        assertNull(shadowOf(TestApp.app()).getNextStartedService());

        service.onDestroy();
        // Destroying the service clears the running flag.
        assertFalse(PrefHelper.Companion.getLocationIsRun());
    }

    @Test
    public void aPositiveModeAfterModeZeroRequestsUpdatesAgain() {
        // The app sees mode 0: stopping tracking makes the tracking helper then.
        PrefHelper.Companion.setMode(0);
        locationServiceRunning();
        LocationServiceApi.stopLocationService(TestApp.app());
        shadowOf((ActivityManager) TestApp.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());

        LocationServiceApi.setTrackingMode(TestApp.app(), 60);
        // Once no service is running, a positive mode starts it again, and creating it sets the
        // running flag.
        Robolectric.buildService(LocationService.class, shadowOf(TestApp.app()).getNextStartedService()).create();
        assertTrue(PrefHelper.Companion.getLocationIsRun());
    }

    @Test
    public void aFixThatCannotBeStoredLeavesNoTransactionOpen() {
        DBHelper db = DBHelper.instance(TestApp.app());
        // Dropping the location table makes the next store fail.
        db.getWritableDatabase().execSQL("DROP TABLE " + DBHelper.LOCATION_TABLE);
        try {
            db.storeLocation(new WLLocation(new Location("fused")));
            // The failed store must not leave a transaction open on the shared connection.
            assertFalse(db.getWritableDatabase().inTransaction());
        } finally {
            // Brings the table back through onCreate, so the location table is there again after
            // this test.
            db.onCreate(db.getWritableDatabase());
        }
    }

    private static int priority() {
        // Reads by reflection the LocationRequest kept on the geo service's googleApiHelper, and
        // returns its priority.
        Object helper = ReflectionHelpers.getField(LocationUtils.Companion.getInstance(TestApp.app()).getGeoService(), "googleApiHelper");
        return ReflectionHelpers.<LocationRequest>getField(helper, "mLocationRequest").getPriority();
    }

    @Test
    public void theSavedModeSetsTheUpdatesAndANewModeReachesTheRunningService() {
        PrefHelper.Companion.setMode(GoogleApiHelper.LocationMode.ECO);
        LocationServiceApi.startLocationService(TestApp.app());
        Robolectric.buildService(LocationService.class, shadowOf(TestApp.app()).getNextStartedService()).create().startCommand(0, 1);
        // The saved ECO mode gives low-power updates when the service starts.
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, priority());

        locationServiceRunning();
        LocationServiceApi.setTrackingMode(TestApp.app(), GoogleApiHelper.LocationMode.ACCURATE);
        // A new mode on a running service changes the request priority at once, without a restart.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, priority());
        LocationServiceApi.setTrackingMode(TestApp.app(), GoogleApiHelper.LocationMode.OFF);
        // Mode OFF stops the running service.
        assertEquals(LocationService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }
}
