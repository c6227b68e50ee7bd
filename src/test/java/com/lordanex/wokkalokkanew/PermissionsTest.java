/*
 * Drives LocalPermissionsChecker against a started MainActivity: which permission names it still
 * reports as required, the requests it starts and their request codes, and how
 * MainActivity.onRequestPermissionsResult reports outcomes to the native side, seen through
 * TestApp.called. It also covers the settings-screen fallback for a permission the user has
 * blocked. The @Before marks every named permission as not yet requested in PrefHelper, because
 * what requiredPermissions returns changes once a request has been made.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Before
    public void noPermissionAskedYet() {
        // These six names cover every name the tests ask about; a flag left false by an earlier
        // test would change the lists below.
        for (String name : new String[]{"Location", "ExternalStorage", "ReadContacts", "Sip", "Camera", "RecordAudio"}) {
            PrefHelper.Companion.setIsFirstPermissionRequest(name, true);
        }
    }

    @Test
    public void asksForWhatIsMissingAndReportsTheResult() {
        MainActivity main = TestApp.start().get();

        // With nothing granted and false passed, six names come back joined by '|' in a fixed
        // order; Camera and RecordAudio are not among them.
        assertEquals("Battery|BackgroundLocation|Location|ExternalStorage|ReadContacts|Sip",
                LocalPermissionsChecker.requiredPermissions(false));
        LocalPermissionsChecker.requestPermission("Location");
        // The shadow keeps the last requestPermissions call, with its request code and the names
        // sent.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.LOCATION_PERMISSIONS_REQUEST, request.requestCode);

        // GPS is switched on and location granted in the shadow before the result arrives, and
        // that state is what the later checkPermission call sees.
        TestApp.gps(true);
        shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION);
        // Two GRANTED entries and no denial, so the outcome reported below is true.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The native side gets the outcome and the requested names joined with '|'.
        assertTrue(TestApp.called("evaluatePermissionRequest(true, " + String.join("|", request.requestedPermissions) + ")"));
        assertTrue(LocalPermissionsChecker.checkPermission("Location"));
    }

    @Test
    public void afterTheFirstRequestOnlyARationaleBringsAPermissionBack() {
        MainActivity main = TestApp.start().get();
        // After this request ReadContacts is no longer a first request, so it drops out of both
        // lists below.
        LocalPermissionsChecker.requestPermission("ReadContacts");

        // A parent is never asked for the battery exemption, nor again without a rationale.
        assertEquals("BackgroundLocation|Location|ExternalStorage|Sip", LocalPermissionsChecker.requiredPermissions(true));
        assertEquals("Battery|BackgroundLocation|Location|ExternalStorage|Sip", LocalPermissionsChecker.requiredPermissions(false));
        // Once the system would show a rationale, ReadContacts is required again, but only when
        // false is passed; with true it stays out, as does Battery.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        assertEquals("Battery|BackgroundLocation|Location|ExternalStorage|ReadContacts|Sip", LocalPermissionsChecker.requiredPermissions(false));
        assertEquals("BackgroundLocation|Location|ExternalStorage|Sip", LocalPermissionsChecker.requiredPermissions(true));
    }

    @Test
    public void aBlockedPermissionSendsTheUserToSettings() {
        MainActivity main = TestApp.start().get();
        LocalPermissionsChecker.requestCameraPermission(MainActivity.CAMERA_PERMISSIONS_REQUEST);

        // A second request for the same permission, with no rationale set, brings up the dialog
        // instead of another system prompt.
        LocalPermissionsChecker.requestCameraPermission(MainActivity.CAMERA_PERMISSIONS_REQUEST);
        TestApp.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message lists the blocked permission as "Camera. ", trailing space included.
        assertEquals("Camera. ", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details screen opens for this app's own package, given as a package: URI.
        assertEquals("package:com.lordanex.wokkalokkanew", settings.getDataString());
    }

    @Test
    public void resultsAreJoinedAndOneDenialFailsThem() {
        MainActivity main = TestApp.start().get();
        // One DENIED among the results makes the reported outcome false; the names are still
        // joined in the order given.
        main.onRequestPermissionsResult(MainActivity.ALL_PERMISSIONS_REQUEST, new String[]{"A", "B"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(TestApp.called("evaluatePermissionRequest(false, A|B)"));
    }

    @Test
    public void requestAllAndUnknownNames() {
        MainActivity main = TestApp.start().get();
        LocalPermissionsChecker.requestAllPermissions();

        boolean batteryScreen = false;
        // Drains every started activity, since the battery-exemption screen need not be the last
        // one started.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            batteryScreen |= Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction());
        }
        assertTrue(batteryScreen);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.ALL_PERMISSIONS_REQUEST, request.requestCode);
        // requestAllPermissions sends nine permission strings in a single request under
        // ALL_PERMISSIONS_REQUEST.
        assertEquals(9, request.requestedPermissions.length);

        // SMS counts as granted here without any grant in the shadow.
        assertTrue(LocalPermissionsChecker.checkPermission("SMS"));
        try {
            // An unknown name throws IllegalStateException; reaching the next line fails the test.
            LocalPermissionsChecker.requestPermission("Unknown");
            throw new AssertionError("no exception");
        } catch (IllegalStateException expected) {
        }
    }
}
