/*
 * Static entry points that start, stop and reconfigure LocationService from the saved tracking
 * mode, location permission and the global GPS setting. The mode lives in PrefHelper, so
 * setTrackingMode saves it before calling the start and stop helpers, which read it back. Starts
 * go through startService, which uses a foreground start on Android 8.0 and later, and stopping
 * also removes location updates held by the LocationUtils singleton.
 */
package com.lordanex.wokkalokkanew.location;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lordanex.wokkalokkanew.LocalPermissionsChecker;
import com.lordanex.wokkalokkanew.PrefHelper;
import com.lordanex.wokkalokkanew.Utils;
import com.lordanex.wokkalokkanew.WLog;
import com.lordanex.wokkalokkanew.ble.BLEItem;

public class LocationServiceApi {

    static private String LOG_TAG = "LocationServiceApi";

    public static void stopLocationService(Context context) {
        // Does nothing when the service isn't running, so repeated calls have no effect.
        if (Utils.Companion.isMyServiceRunning(LocationService.class, context)) {
            Intent intent = new Intent(context, LocationService.class);
            context.stopService(intent);
            LocationUtils.Companion.getInstance(context).removeLocationUpdates();
            WLog.i(LOG_TAG, "STOP LocationService");
        }
    }

    public static void startLocationService(Context context) {
        Log.v(LOG_TAG, "------//10  startLocationService... ");
        long trackMode = PrefHelper.Companion.getMode();
        // All four checks must pass: no running instance, location permission granted, a mode
        // above 0 and GPS enabled globally; the mode reaches the service as the TRACK_INTERVAL
        // extra.
        if (!Utils.Companion.isMyServiceRunning(LocationService.class, context)
                && LocalPermissionsChecker.isLocationPermissionGranted(context) &&
                trackMode > 0 && Utils.Companion.isGlobalGpsEnabled(context)) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(LocationItem.TRACK_INTERVAL.getItem(), trackMode);
            startService(context, intent);
            WLog.i(LOG_TAG, "START LocationService");
        }
    }

    //request device last location
    public static void requestLastLocation(Context context) {
        int trackMode = PrefHelper.Companion.getMode();
        // Unlike startLocationService this skips the running check, so a running service receives
        // the intent again with the last-location action extra.
        if (LocalPermissionsChecker.isLocationPermissionGranted(context) &&
                trackMode > 0 && Utils.Companion.isGlobalGpsEnabled(context)) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(BLEItem.ACTION_AFTER_START.getItem(), LocationAction.LAST_LOCATION_REQUEST.getAct());
            startService(context, intent);
        }
    }

    // SET TRACKING MODE
    public static void setTrackingMode(Context context, int trackMode) {
        Log.v(LOG_TAG, "------//10  setTrackingMode  new trackInterval= " + trackMode);
        PrefHelper.Companion.setMode(trackMode);
        // A running service takes the new mode at once, and mode 0 or below stops it; otherwise
        // startLocationService starts it with the saved mode.
        if (trackMode <= 0) {
            stopLocationService(context);
        } else if (Utils.Companion.isMyServiceRunning(LocationService.class, context)) {
            LocationUtils.Companion.getInstance(context).getGeoService().setTrackingMode(trackMode);
        }
        // After a stop, or while the service runs, this call does nothing because its checks fail;
        // e.g. mode 30 with no service running starts it with 30.
        startLocationService(context);
    }

    private static void startService(Context context, Intent intent) {
        // From Android 8.0 a background start must be a foreground start, and the platform then
        // expects the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
