/*
 * Wraps the fused location client so that updates are delivered as broadcasts to
 * LocationUpdatesBroadcastReceiver through a PendingIntent, not to callbacks inside this object. A
 * mode kept in preferences sets the interval and the priority. The locationIsRun preference
 * records whether updates are registered, so a new request first removes the old one. A last known
 * location is wrapped as a LocationResult and sent through the same PendingIntent, so the receiver
 * handles it like any other update.
 */
package com.lordanex.wokkalokkanew;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class GoogleApiHelper {

    private static String LOG_TAG = GoogleApiHelper.class.getSimpleName();

    /**
     * Static, so every instance shares the context from the latest buildGoogleApiClient call, and
     * getPendingIntent uses it.
     */
    private static Context mContext;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;

    /**
     * NORMAL applies only until buildGoogleApiClient reads the saved mode.
     */
    private int mode = LocationMode.NORMAL;
    private long mTrackingInterval = 60000;
    private long mFastestTrackingInterval = 30000;
    private int mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * Leaves the client null, so every method that uses it needs buildGoogleApiClient to have run
     * first.
     */
    public GoogleApiHelper() { }

    public GoogleApiHelper(Context context) {
        buildGoogleApiClient(context.getApplicationContext());
    }

    /**
     * setTrackingMode saves these values to preferences, so their numbers must stay the same for
     * saved modes to read back correctly.
     */
    public static class LocationMode {
        static final int OFF        = 0; //не отправляем и не получаем
        static final int FOREGROUND = 1;
        static final int ECO        = 2; //получаем в фоновом режиме 1/ 60 сек.
        static final int NORMAL     = 3;
        static final int ACCURATE   = 4;
    }

    public void buildGoogleApiClient(Context context) {
        // Only the first call on an instance builds the client. The mode is read from preferences
        // only at that point, and its settings apply to the updates requested later.
        if (mFusedLocationProviderClient != null) return;

        mContext = context;

        mode = PrefHelper.Companion.getMode();
        applyTrackMode();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(mTrackingInterval)
                .setFastestInterval(mTrackingInterval / 2);
        mLocationRequest.setPriority(mPriority);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        // The same receiver, action and request code 0 give an equal PendingIntent on each call.
        // That is how removeLocationUpdates matches the registration made earlier, and
        // FLAG_UPDATE_CURRENT reuses that one.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestLocationUpdates() {

        WLog.i(LOG_TAG, "mode = " + mode + " AND LocationIsRun = " + PrefHelper.Companion.getLocationIsRun());
        // OFF returns before touching the client or the flag, so an earlier removal stays in
        // effect.
        if (mode == LocationMode.OFF) return;
        // The preference survives process restarts, so updates registered by an earlier process
        // are removed before the new request replaces them.
        if (PrefHelper.Companion.getLocationIsRun()) removeLocationUpdates();

        createLocationRequest();
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, getPendingIntent());
        PrefHelper.Companion.setLocationIsRun(true);
        WLog.write("requestLocationUpdates() from GoogleApiHelper " + new Date().getTime());
    }

    @SuppressLint("MissingPermission")
    public void requestLastLocation() {
        log("RequestLastLocation");
        // When no location is cached the listener gets null and nothing is sent.
        mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    Intent intent = new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
                    List<Location> locations = new ArrayList<>();
                    locations.add(location);
                    LocationResult result = LocationResult.create(locations);
                    // This is the extra that the location library uses to carry a LocationResult,
                    // so the receiver reads this fix like a real update.
                    intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", result);
                    try {
                        // The intent passed here fills in the stored one; its extras are merged
                        // into it, so the receiver gets the wrapped result.
                        getPendingIntent().send(mContext, 0, intent);
                        WLog.write("requestLastLocation() from GoogleApiHelper");
                    } catch (PendingIntent.CanceledException e) {
                        WLog.e(LOG_TAG, e);
                    }
                }
            }
        });

    }

    public void removeLocationUpdates() {
        // The preference is cleared even though removal finishes asynchronously, so the next
        // request will not try to remove again.
        mFusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
        PrefHelper.Companion.setLocationIsRun(false);
        WLog.write("removeLocationUpdates() from GoogleApiHelper " + new Date().getTime());
    }

    public void setTrackingMode(int newMode) {
        // Repeating the current mode returns at once, so nothing is restarted.
        if (mode == newMode) return;
        WLog.write("Set mode " + newMode);
        mode = newMode;
        PrefHelper.Companion.setMode(mode);
        applyTrackMode();
        restartLocationService();
    }

    public void restartLocationService() {
        // Removal runs unconditionally first, so the new request starts from no registration
        // whatever the preference says.
        removeLocationUpdates();
        requestLocationUpdates();
    }

    private void applyTrackMode() {
        // Every mode uses 60000 ms; only the priority differs. OFF or an unknown value keeps the
        // old settings. For OFF, setTrackingMode's restart removes updates and
        // requestLocationUpdates then returns early.
        switch (mode) {
            case LocationMode.FOREGROUND:
                mTrackingInterval = 60000;
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case LocationMode.ECO:
                mTrackingInterval = 60000;
                mPriority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case LocationMode.NORMAL:
                mTrackingInterval = 60000;
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case LocationMode.ACCURATE:
                mTrackingInterval = 60000;
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
        }
    }

    private void log(String str) {
        String currentDateTimeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        WLog.i(LOG_TAG, str + " " + currentDateTimeString);
    }
}
