/*
 * Handles system and app broadcasts in one onReceive, which checks the action against each known
 * case in turn using independent if blocks. Shutdown or reboot marks a restart as needed, and a
 * location-provider change starts or stops the location service and reports the GPS status. Boot
 * clears the location-running flag and registers a battery receiver, and a Bluetooth change out of
 * the off state restarts or stops the BLE service. App BLE actions carry a "bleAddress" extra and
 * reach NativeFunctions only while MainActivity.qt is set, and the restart action restarts the BLE
 * service.
 */
package com.lordanex.wokkalokkanew;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lordanex.wokkalokkanew.ble.BLEServiceAction;
import com.lordanex.wokkalokkanew.ble.BLEServiceApi;
import com.lordanex.wokkalokkanew.location.LocationServiceApi;

/**
 * Структура, принимающая broadcast сообщения
 */
public class BootReceiver extends BroadcastReceiver {
    private static String LOG_TAG = "BootReceiver";
    private static int oldStreamVolume = 0;

    /**
     * Overwritten with the context of each delivered broadcast and used by all the branches below.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        WLog.i(LOG_TAG, "bootReceiver onReceive " + intent.getAction());
        this.context = context;

        //Если рестарт, то не останавливать локацию
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || Intent.ACTION_REBOOT.equals(intent.getAction())) {
            WLog.d(LOG_TAG, "ACTION_SHUTDOWN");
            // The flag is written to preferences; shutdown and reboot trigger nothing else in this
            // receiver.
            PrefHelper.Companion.setNeedRestart(true);
        }

        // Sent when location providers are toggled; the global GPS setting then decides whether
        // the location service runs.
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
            boolean isEnabled = Utils.Companion.isGlobalGpsEnabled(this.context);

            WLog.i(LOG_TAG, "isGlobalGpsEnabled = " + isEnabled);

            if (!isEnabled){
                LocationServiceApi.stopLocationService(this.context);
            }else {
                int mode = PrefHelper.Companion.getMode();
                // Restarting needs both location permission and a stored mode above zero; with
                // mode 0 or less, or without permission, the service is left as it is.
                if (LocalPermissionsChecker.isLocationPermissionGranted(this.context) && mode > 0) {
                    LocationServiceApi.startLocationService(this.context);
                }
            }


            // When the app is in the foreground the status is pushed through the native bridge
            // directly; otherwise Utils sends it by its own route.
            if (MainActivity.isForeground) {
                NativeFunctions.pushGpsStatus(isEnabled);
            } else {
                Utils.Companion.sendGpsStatus(this.context);
            }
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WLog.d(LOG_TAG, "ACTION_BOOT_COMPLETED");

            // A fresh boot starts with the stored location-running flag cleared.
            PrefHelper.Companion.setLocationIsRun(false);

            if (LocalPermissionsChecker.isLocationPermissionGranted(this.context)) {
                // Battery-change broadcasts reach only receivers registered at runtime, so this
                // one is registered on the application context, which outlives this short
                // onReceive call.
                this.context.getApplicationContext().registerReceiver(new BatteryReceiver(),
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Missing extras default to Integer.MIN_VALUE, which matches no state, so such a
            // broadcast changes nothing.
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

            // Only transitions that start from off or turning off are handled; a change that
            // starts from on falls through without any action.
            if (previousState == BluetoothAdapter.STATE_OFF || previousState == BluetoothAdapter.STATE_TURNING_OFF) {
                //BluetoothAdapter.STATE_ON = 12; BluetoothAdapter.STATE_TURNING_ON = 11; BluetoothAdapter.STATE_OFF = 10; BluetoothAdapter.STATE_TURNING_OFF = 13;
                if (newState == BluetoothAdapter.STATE_ON || newState == BluetoothAdapter.STATE_TURNING_ON) {
                    BLEServiceApi.restartBleService(this.context);
                }else if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_TURNING_OFF) {
                    BLEServiceApi.stopBleService(context);
                }
            }
        }

        //BLEServiceAction.LOST_BLE_ACTION
        if (BLEServiceAction.LOST_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            // Native BLE callbacks are forwarded only when MainActivity.qt is set; otherwise the
            // event is dropped after the address is read.
            if (MainActivity.qt) {
                WLog.d(LOG_TAG, "-----  BLE_LOST  -----" + currentBleAddress );
                NativeFunctions.onBleLost(currentBleAddress);
            }
        }

        //BLEServiceAction.FOUND_BLE_ACTION
        if (BLEServiceAction.FOUND_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            if (MainActivity.qt) {
                WLog.d(LOG_TAG, "-----  BLE_FOUND  -----" + currentBleAddress );
                NativeFunctions.onBleFound(currentBleAddress);
            }
        }

        //BLEServiceAction.CONNECT_BLE_ACTION
        if (BLEServiceAction.CONNECT_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            if (MainActivity.qt) {
                WLog.d(LOG_TAG, "-----  BLE_CONNECT  -----" + currentBleAddress );
                NativeFunctions.onBleConnected(currentBleAddress);
            }
        }

        //BLEServiceAction.DISCONNECT_BLE_ACTION
        if (BLEServiceAction.DISCONNECT_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            if (MainActivity.qt) {
                WLog.d(LOG_TAG, "-----  BLE_DISCONNECT  -----" + currentBleAddress );
                NativeFunctions.onBleDisconnected(currentBleAddress);
            }
        }

        //BLEServiceAction.ACCEPT_BLE_ACTION
        if (BLEServiceAction.ACCEPT_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            if (MainActivity.qt) {
                WLog.d(LOG_TAG, "-----  BLE_ACCEPT  -----" + currentBleAddress );
                NativeFunctions.onBleAccepted(currentBleAddress);
            }
        }

        //BLEServiceAction.ACCEPT_NEW_BLE_ACTION
        if (BLEServiceAction.ACCEPT_NEW_BLE_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            // Unlike the other BLE actions, this one is logged before the qt check, and it reports
            // through the same onBleAccepted call as ACCEPT_BLE_ACTION.
            WLog.d(LOG_TAG, "-----  BLE_ACCEPT_NEW  -----" + currentBleAddress );
            if (MainActivity.qt) {
                NativeFunctions.onBleAccepted(currentBleAddress);
            }
        }

        //BLEServiceAction.BATTERY_LEVEL_ACTION
        if (BLEServiceAction.BATTERY_LEVEL_ACTION.getItem().equals(intent.getAction())) {
            String currentBleAddress = intent.getStringExtra("bleAddress");
            // A missing level extra becomes -1 and is still forwarded.
            int level = intent.getIntExtra("level", -1);
            WLog.d(LOG_TAG, "-----  BATTERY_LEVEL  -----" + level);
            if (MainActivity.qt) {
                NativeFunctions.onBleBatteryLevel(currentBleAddress, level);
            }
        }

        //BLEServiceAction.WARNING_ACTION
        if (BLEServiceAction.WARNING_ACTION.getItem().equals(intent.getAction())) {
            String bleAddress = intent.getStringExtra("bleAddress");
            // The warning code is read from the same "level" extra key that the battery action
            // uses.
            int action = intent.getIntExtra("level", -1);
            WLog.d(LOG_TAG, "-----  WARNING_ACTION  -----" + bleAddress + " action=" + action);
            if (MainActivity.qt) {
                NativeFunctions.showBleWarning(bleAddress, action);
            }
        }

        // Restarts the BLE service whenever this app action arrives, with no qt check.
        if (BLEServiceAction.RESTART_BLE_SERVICE.getItem().equals(intent.getAction())) {
            BLEServiceApi.restartBleService(this.context);
        }
    }

}
