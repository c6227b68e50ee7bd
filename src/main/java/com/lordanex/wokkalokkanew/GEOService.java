/*
 * Routes each location fix either to the on-screen map or into local storage and then to the
 * server, and separately reports the GPS on/off state to the server. processLocation first stamps
 * the fix with battery level and invisibility from preferences. In the foreground it hands the
 * serialized point to native code. In the background a worker thread stores it and, while the
 * shared isSendAll flag is set, pushes every stored row in one batch. Both server sends run on
 * their own threads, and after a failure each schedules one delayed retry, limited by a static
 * pending flag.
 */
package com.lordanex.wokkalokkanew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GEOService {

    private static final String LOG_TAG = GEOService.class.getSimpleName();
    private static final int NOTIFY_ID = 2;

    private DBHelper dbHelper;
    private GoogleApiHelper googleApiHelper;

    public Context context;
    /**
     * Static, so one value is shared by every instance and by setSendAll. processLocation and
     * SendCoordRunnable read it and clear it once a send has gone through.
     */
    private static AtomicBoolean isSendAll = new AtomicBoolean(false);
    /**
     * These start true, so the first failure of each kind may schedule a retry. Each flag stays
     * false until its retry starts, which keeps at most one retry of that kind waiting.
     */
    private static AtomicBoolean canSendLocationPending = new AtomicBoolean(true);
    private static AtomicBoolean canSendGpsStatusPending = new AtomicBoolean(true);

    public GEOService() {

    }

    /**
     * context must be set first, because geoNotification and initService both read it. With the
     * no-arg constructor, context, dbHelper and googleApiHelper stay null, so haveLocationsToSend
     * would throw there.
     */
    public GEOService(Context context) {
        this.context = context;
        geoNotification();
        initService();
    }

    /**
     * Hands a bound caller this outer instance directly, so there is no second object to keep in
     * sync.
     */
    class GEOServiceBinder extends Binder {
        GEOService getService() {
            return GEOService.this;
        }
    }

    public static void setSendAll(boolean isSend) {
        isSendAll.set(isSend);
    }

    private void initService() {
        dbHelper = DBHelper.instance(context);
        googleApiHelper = new GoogleApiHelper(context);
    }

    GEOServiceBinder binder = new GEOServiceBinder();

    private byte gpsSatsAvailable = -1;



    private void geoNotification() {
        if (LocalPermissionsChecker.isLocationPermissionGranted(context)) {
            WLFirebaseMessagingService.notifyGeoMessage(
                    context.getString(R.string.notification_title), context.getString(R.string.notification_text), null, context);
        } else WLFirebaseMessagingService.cancelGeoMessage(context);
    }

    //------------------ GEO METHODS BEGIN ---------------------//

    public void requestLastLocation() {
        // Both checks are needed: without permission the location call is skipped, and a helper
        // that was never built, as with the no-arg constructor, is skipped too.
        if (LocalPermissionsChecker.isLocationPermissionGranted(context) && googleApiHelper != null) {
            googleApiHelper.requestLastLocation();
            WLog.d(LOG_TAG,"Get Last location");
        }
    }

    public void requestLocationUpdates() {
        if (LocalPermissionsChecker.isLocationPermissionGranted(context) && googleApiHelper != null) {
            googleApiHelper.requestLocationUpdates();
            WLog.d(LOG_TAG,"Init googleApi");
            // Updates the persistent notification after updates are requested, since permission
            // may have been granted after construction.
            geoNotification();
        }
    }

    public void removeLocationUpdates() {
        if (googleApiHelper != null) {
            googleApiHelper.removeLocationUpdates();
        }
    }

    public void setTrackingMode(int mode) {
        if (googleApiHelper != null) {
            googleApiHelper.setTrackingMode(mode);
        }
    }

    @SuppressWarnings("unused")
    private boolean isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
    }

    //------------------ GEO METHODS END ---------------------//

    //------------------ LOCATIONS METHODS BEGIN -------------//

    public boolean haveLocationsToSend() {
        // Counts stored rows in the location table, so a point stays counted until a successful
        // batch removes it.
        return dbHelper.recordsCount(DBHelper.LOCATION_TABLE) > 0;
    }

    private void sendLocationToUI(WLLocation wlLoc) {
        try {
            // Errors from serializing or from the native call are logged and dropped, so a bad
            // point never stops the caller.
            NativeFunctions.onPointReceived(wlLoc.serialize().toString());
        } catch (Exception e) {
            WLog.e(LOG_TAG, e);
        }
    }

    private void sendLocation(WLLocation wlLoc) {
        // Each fix gets its own short-lived thread, so storing and sending never block the caller.
        new Thread(new SendCoordRunnable(wlLoc)).start();
    }

    private void updateWlLocation(WLLocation wlLoc) {
        // Reads the current battery and invisibility from preferences, so every fix carries the
        // values in force when it arrived.
        byte battery = PrefHelper.Companion.getBattery();
        boolean invis = PrefHelper.Companion.getInvis();
        wlLoc.setBatteryLevel(battery);
        wlLoc.setInvis(invis);
    }

    class FlushRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Any exception is logged here and ends the thread, so the retry inside
                // sendGpsMessage is the only way the status is sent again.
                sendGpsMessage();
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
            }
        }
    }

    class SendCoordRunnable implements Runnable {

        WLLocation loc;

        public SendCoordRunnable(WLLocation wlLoc) {
            this.loc = wlLoc;
        }

        //Process location
        @Override
        public void run() {
            try {
                // The point is stored before any send, so it survives a failed or skipped send and
                // goes up with a later batch.
                dbHelper.storeLocation(loc);
                WLog.d(LOG_TAG, "I'm going to send: " + isSendAll.get());
                if (isSendAll.get()) {
                    boolean result = sendLocationMessage();
                    // The flag stays set only when the send returned false, so the next fix tries
                    // the whole batch again. True results, including 'no network', clear it.
                    isSendAll.set(!result);
                }
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
            }
        }
    }

    void sendGpsStatus() {
        new Thread(new FlushRunnable()).start();
    }

    //------------------ LOCATIONS METHODS END ---------------//

    //region ------------------ EXTERNAL SERVER METHODS BEGIN -------------//

    private synchronized boolean sendLocationMessage() {
        // One batch at a time, so each stored row goes up once. Returns true when there is nothing
        // to retry: the batch was accepted, there are no stored rows (null), or there is no network
        // (rows stay stored for a later send). It returns false only on a JSON error or a response
        // that fails isOK.
        boolean result = false;
        try {
            if (isNetworkAvailable()) {
                // Null here means nothing is stored, and the method then counts as done.
                ArrayList<JSONObject> messages = dbHelper.getJLocations();
                if (messages == null) {
                    result = true;
                } else {
                    JSONObject jBatch = new JSONObject();
                    JSONArray jPoints = new JSONArray();
                    for (int i = 0; i < messages.size(); i++) {
                        // Each stored row is converted to the wire form and placed at its own
                        // index. For 3 rows, coords holds entries 0 to 2.
                        jPoints.put(i, WLLocation.getLocationToSend(messages.get(i)));
                    }
                    boolean gpsAlert = MainActivity.checkGpsStatus(context);
                    jBatch.put("coords", jPoints);
                    // The current GPS alert goes with every batch as 1 or 0, so the server gets it
                    // even without a separate status send.
                    jBatch.put("gpsstatus", (gpsAlert) ? 1 : 0);
                    JSONObject jResult = WLServer.request("/navdata/push", jBatch);
                    WLog.d(LOG_TAG, "Sending of Locations " + jBatch + "result " + jResult);
                    if (WLServer.isOK(jResult)) {
                        result = true;
                        // Only the rows read into this batch are removed, so rows stored by other
                        // threads during the request stay for the next send.
                        dbHelper.removeLocations(messages);
                        log("АНДРОИД отправил координаты " + messages.size());
                    }
                }
            } else {
                result = true;
            }
        } catch (JSONException e) {
            WLog.e(LOG_TAG, e);
        }

        if (!result && canSendLocationPending.get()) {
            canSendLocationPending.set(false);
            // Waits 3000 ms on the main looper, then starts a worker thread, because the send does
            // network I/O and must not run on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is re-enabled before the retry, so if the retry also fails
                            // it may schedule the next one.
                            canSendLocationPending.set(true);
                            sendLocationMessage();
                        }
                    }).start();
                }
            }, 3000);
        }

        return result;
    }

    private boolean sendGpsMessage() {
        // With no network there is nothing to retry, so it returns true and schedules no retry.
        if (!isNetworkAvailable()) return true;
        boolean result = false;
        try {
            boolean gpsAlert = MainActivity.checkGpsStatus(context);
            JSONObject gpsMess = new JSONObject();
            gpsMess.put("gpsstatus", (gpsAlert) ? 1 : 0);
            JSONObject jGps = WLServer.request("/my/setgpsstatus", gpsMess, false);
            WLog.d(LOG_TAG, "АНДРОИД отправил gpsAlert /my/setgpsstatus " + jGps + " " + WLServer.isOK(jGps));
            result = WLServer.isOK(jGps);
        } catch (Exception e) {
            WLog.e(LOG_TAG, e);
        }

        // Same retry pattern as sendLocationMessage, with a 5 s delay; the check and the clearing of
        // the flag are one step, as sends run on several threads at once.
        if (!result && canSendGpsStatusPending.compareAndSet(true, false)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            canSendGpsStatusPending.set(true);
                            sendGpsMessage();
                        }
                    }).start();
                }
            }, 5000);
        }

        return result;
    }

    //------------------ EXTERNAL SERVER METHODS END ---------------//

    //------------------ INTERNAL SERVER METHODS BEGIN -------------//

    private boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A null result means there is no active network at all.
        return info != null && info.isAvailable();
    }

    public void processLocation(WLLocation wlLoc) {
        updateWlLocation(wlLoc);
        // In the foreground a pending isSendAll request is met by native code sending the map
        // point, so the flag is cleared here without touching the database.
        if (MainActivity.isForeground) {
            sendLocationToUI(wlLoc);
            if (isSendAll.get()) {
                NativeFunctions.sendMapPoint();
                log("Foreground отправил координату");
                isSendAll.set(false);
            }
        } else {
            sendLocation(wlLoc);
            log("Background получил координату");
        }
    }


    //------------------ INTERNAL SERVER METHODS END ---------------//

    private void log(String str) {
        // Appends the local time to the second, so background and foreground events can be ordered
        // in the log.
        String currentDateTimeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        WLog.i(LOG_TAG, str + " " + currentDateTimeString);
    }
}
