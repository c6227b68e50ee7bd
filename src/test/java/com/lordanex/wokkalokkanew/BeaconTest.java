/*
 * Drives BeaconMonitor and BeaconScanner under Robolectric, with Bluetooth LE reported present and
 * enabled. The monitor keeps one line per beacon in the private file "beacons", with fields joined
 * by ";" and each line ended by "\r\n", and init rebuilds the regions from that file. newProcess
 * drops the static instance so that init reads the file as a fresh process would. Monitor
 * callbacks are called directly on the static instance. Their effects are checked through the
 * beacon manager's region sets, the saved file, the last notification and the recorded native
 * calls.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Beacon monitoring, ranging and persistence, and iBeacon scanning. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String UUID = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";

    /**
     * Reads the whole saved file as UTF-8. openFileInput throws if the file does not exist, so
     * each test writes or saves before it reads.
     */
    private static String saved() throws Exception {
        try (FileInputStream in = TestApp.app().openFileInput("beacons")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static BeaconMonitor monitor() {
        return ReflectionHelpers.getStaticField(BeaconMonitor.class, "inst");
    }

    /** As at a process start, where WLApplication inits the monitor from the saved file. */
    private static void newProcess() {
        // Clearing the static field first means init does not find the earlier monitor.
        ReflectionHelpers.setStaticField(BeaconMonitor.class, "inst", null);
        BeaconMonitor.init(TestApp.app());
    }

    @Before
    public void bluetoothLePresent() {
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        Notification last = all.get(all.size() - 1);
        // Every notification the monitor posts must use the app's channel, and that channel must
        // already be registered with the notification manager.
        String channel = TestApp.app().getString(R.string.channel_id);
        assertEquals(channel, last.getChannelId());
        assertNotNull(manager.getNotificationChannel(channel));
        return last;
    }

    @Test
    public void monitoredBeaconsAreSavedReportedAndCleared() throws Exception {
        TestApp.start();
        try (java.io.FileOutputStream out = TestApp.app().openFileOutput("beacons", Context.MODE_PRIVATE)) {
            // The stored fields are the id, the UUID, two numbers, two flags and the name; "2;1"
            // becomes the region's second and third identifiers, in that order.
            out.write(("b1;" + UUID + ";2;1;true;false;Keys\r\n").getBytes(StandardCharsets.UTF_8));
        }
        newProcess();
        BeaconManager manager = BeaconManager.getInstanceForApplication(TestApp.app());
        Region region = new Region("b1", Identifier.parse(UUID), Identifier.fromInt(2), Identifier.fromInt(1));
        assertTrue(manager.getMonitoredRegions().contains(region));
        // For id b1 the saved line is expected to keep the stored UUID in lower case and "2;1",
        // and to take only the new flags and the name Bag.
        BeaconMonitor.setMointoring("b1", "Bag", "00000000-0000-0000-0000-000000000000", 5, 6, true, true);
        assertEquals("b1;" + UUID.toLowerCase() + ";2;1;true;true;Bag\r\n", saved());

        // State 1, MonitorNotifier's inside value, must reach the native side as
        // onBeaconStatus(b1, true).
        monitor().didDetermineStateForRegion(1, region);
        assertTrue(TestApp.called("onBeaconStatus(b1, true)"));
        Thread.sleep(150);
        // Entering the region posts a notification whose text is the beacon's current name, Bag,
        // not Keys from the first saved line.
        monitor().didEnterRegion(region);
        assertEquals("Bag", lastNotification().extras.getString("android.text"));

        BeaconMonitor.setRanging("b1", true);
        assertTrue(manager.getRangedRegions().contains(region));
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("2").setId3("1").setTxPower(-59).setRssi(-59).build();
        // The test checks only that a distance call for b1 reached the native side, not the
        // distance itself.
        monitor().didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        assertTrue(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("onBeaconDistance(b1, ")));

        BeaconMonitor.clear();
        // clear must leave the file empty and take the region out of monitoring.
        assertEquals("", saved());
        assertFalse(manager.getMonitoredRegions().contains(region));

        // A beacon added after the clear is monitored and ranged again.
        BeaconMonitor.setMointoring("b4", "Cat", UUID, 7, 8, true, false);
        // The call's 7 and 8 come back as the third and second identifiers: setMointoring's first
        // number becomes identifier 3 and its second becomes identifier 2.
        Region cat = new Region("b4", Identifier.parse(UUID), Identifier.fromInt(8), Identifier.fromInt(7));
        assertTrue(manager.getMonitoredRegions().contains(cat));
        monitor().didEnterRegion(cat);
        assertEquals("Cat", lastNotification().extras.getString("android.text"));
        BeaconMonitor.setRanging("b4", true);
        assertTrue(manager.getRangedRegions().contains(cat));
        BeaconMonitor.stop();
    }

    @Test
    public void savedBeaconsComeBackAndBadLinesAreSkipped() throws Exception {
        try (java.io.FileOutputStream out = TestApp.app().openFileOutput("beacons", Context.MODE_PRIVATE)) {
            // The second line has too few fields, so loading must skip it without losing the good
            // line before it.
            out.write(("b2;" + UUID + ";3;4;false;true;Dog\r\ntoo;short\r\n").getBytes(StandardCharsets.UTF_8));
        }
        newProcess();

        assertNull(BeaconDescription.fromString("too;short"));
        BeaconMonitor.setMointoring("b3", "Cat", UUID, 1, 1, true, true);
        // Exactly two lines remain after saving, the loaded b2 and the new b3, so the bad line is
        // not written back.
        assertEquals(2, saved().split("\r\n").length);
        assertTrue(saved().contains(";Dog"));
    }

    @Test
    public void scannedIBeaconsAreReported() {
        TestApp.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BeaconScanner.start();
        assertTrue(BeaconScanner.isStart());
        // Robolectric keeps the callback the scanner registered, so the test can feed scan results
        // to it directly.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Tag");

        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The sixteen bytes 0x10 to 0x1F come back as the UUID in the expected call, bytes 25 and
        // 26 (0x012C) as 300, and bytes 27 and 28 as 7.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (0x10 + i);
        record[25] = 0x01; record[26] = 0x2C; record[27] = 0x00; record[28] = 0x07; record[29] = (byte) 0xC5;
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        callback.onScanResult(1, new ScanResult(device, scanRecord, -59, 0));
        // Changing this one header byte means the second result is not reported, so only one
        // onBeaconDetected call is counted.
        record[7] = 0x03;
        callback.onScanResult(1, new ScanResult(device, ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record)), -59, 0));

        assertEquals(1, ShadowNativeFunctions.calls.stream().filter(c -> c.startsWith("onBeaconDetected(")).count());
        assertTrue(TestApp.called("onBeaconDetected(Tag, 10111213-1415-1617-1819-1A1B1C1D1E1F, 300, 7, 1.01076)"));
        BeaconScanner.stop();
        assertFalse(BeaconScanner.isStart());

        // A chosen address is reported with the address as both name and UUID, and with zero for
        // both numbers and the distance.
        MainActivity.onBleSelect("AA:BB");
        assertTrue(TestApp.called("onBeaconDetected(AA:BB, AA:BB, 0, 0, 0.0)"));
    }
}
