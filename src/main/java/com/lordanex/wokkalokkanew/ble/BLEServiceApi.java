package com.lordanex.wokkalokkanew.ble;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lordanex.wokkalokkanew.MainActivity;
import com.lordanex.wokkalokkanew.WLog;

public class BLEServiceApi {

    static private String LOG_TAG = "BLEServiceApi";

    /**
     * Tells the running service whether the app is in the foreground.
     */
    public static void setIsForeground(Context context, boolean isForeground) {
        Intent intent = new Intent(context, BLEService.class);
        intent.putExtra(BLEItem.APP_FOREGROUND.getItem(), isForeground);
        // From Android O a service started this way must call startForeground soon after starting.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Stops the service and starts it again with the current foreground state.
     */
    public static void restartBleService(Context context) {
        stopBleService(context);
        MainActivity.bleServiceStarted = true;
        setIsForeground(context, MainActivity.isForeground);
        WLog.i(LOG_TAG, "START BLEService");
    }

    public static void stopBleService(Context context) {
        context.stopService(new Intent(context, BLEService.class));
        MainActivity.bleServiceStarted = false;
        WLog.i(LOG_TAG, "STOP BLEService");
    }
}
