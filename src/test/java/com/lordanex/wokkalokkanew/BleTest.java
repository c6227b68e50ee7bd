/*
 * Sends the app's BLE broadcasts and Bluetooth state changes to the running app, then checks what
 * reaches the native side and how the BLE service is started and stopped. Each broadcast is
 * limited to the app's package and followed by TestApp.idle, so the receivers run before the
 * checks. The service test builds a BLEService from each start intent the app recorded, so its
 * foreground flag follows the app's pause and resume.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lordanex.wokkalokkanew.ble.BLEItem;
import com.lordanex.wokkalokkanew.ble.BLEService;
import com.lordanex.wokkalokkanew.ble.BLEServiceAction;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** BLE broadcasts to the native side, and the BLE service. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static void broadcast(BLEServiceAction action, int level) {
        // Every action carries the same address and level, so each native call can be matched
        // exactly.
        TestApp.app().sendBroadcast(new Intent(action.getItem()).setPackage(TestApp.app().getPackageName())
                .putExtra("bleAddress", "AA:BB").putExtra("level", level));
        TestApp.idle();
    }

    private static void bluetooth(int previous, int now) {
        TestApp.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).setPackage(TestApp.app().getPackageName())
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, now));
        TestApp.idle();
    }

    @Test
    public void bleBroadcastsReachTheNativeSide() {
        TestApp.start();
        for (BLEServiceAction action : BLEServiceAction.values()) {
            // RESTART_BLE_SERVICE is left out; this test checks only calls to the native side.
            if (action != BLEServiceAction.RESTART_BLE_SERVICE) broadcast(action, 80);
        }
        assertTrue(TestApp.called("onBleLost(AA:BB)"));
        assertTrue(TestApp.called("onBleFound(AA:BB)"));
        assertTrue(TestApp.called("onBleConnected(AA:BB)"));
        assertTrue(TestApp.called("onBleDisconnected(AA:BB)"));
        // ACCEPT_BLE_ACTION and ACCEPT_NEW_BLE_ACTION both end in onBleAccepted, hence exactly two
        // such calls.
        assertEquals(2, ShadowNativeFunctions.calls.stream().filter("onBleAccepted(AA:BB)"::equals).count());
        // The level extra, 80 here, shows up in the battery and warning calls.
        assertTrue(TestApp.called("onBleBatteryLevel(AA:BB, 80)"));
        assertTrue(TestApp.called("showBleWarning(AA:BB, 80)"));
    }

    @Test
    public void withoutQtOnlyANewDeviceIsLogged() {
        TestApp.start();
        // With qt false nothing may reach the native side, but a new-device broadcast is still
        // logged under the tag BootReceiver with its action name.
        MainActivity.qt = false;
        ShadowNativeFunctions.calls.clear();
        ShadowLog.clear();
        broadcast(BLEServiceAction.LOST_BLE_ACTION, 0);
        broadcast(BLEServiceAction.ACCEPT_NEW_BLE_ACTION, 0);

        assertTrue(ShadowNativeFunctions.calls.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("BootReceiver").stream().anyMatch(l -> l.msg.contains("BLE_ACCEPT_NEW")));
    }

    @Test
    public void bluetoothOnRestartsTheServiceOffStopsItAndPauseAndResumeReachIt() {
        ActivityController<MainActivity> app = TestApp.start();
        // Turning Bluetooth off must clear bleServiceStarted.
        bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertFalse(MainActivity.bleServiceStarted);

        bluetooth(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        // Turning it on must set the flag and start BLEService with the foreground extra true,
        // because the activity is resumed; this matches what BLEServiceApi.restartBleService
        // sends.
        assertTrue(MainActivity.bleServiceStarted);
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(BLEItem.APP_FOREGROUND.getItem(), false));

        app.pause();
        // The next start intent, sent on pause, carries false, so a service built from it reports
        // that the app is not in the foreground.
        BLEService service = Robolectric.buildService(BLEService.class, shadowOf(TestApp.app()).getNextStartedService()).create().startCommand(0, 1).get();
        assertFalse(service.isForeground());
        app.resume();
        // After resume the following intent carries true, and passing it to the same service
        // updates its flag.
        service.onStartCommand(shadowOf(TestApp.app()).getNextStartedService(), 0, 2);
        assertTrue(service.isForeground());

        // A change to OFF from TURNING_OFF must stop the service too, and BLEService must be the
        // next service recorded as stopped.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        assertFalse(MainActivity.bleServiceStarted);
        assertEquals(BLEService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
    }
}
