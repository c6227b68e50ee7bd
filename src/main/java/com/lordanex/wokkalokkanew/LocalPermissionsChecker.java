/*
 * Checks and requests Android runtime permissions for the main activity, keyed by short app-level
 * names such as "Location", "Camera" or "Sip" rather than Android permission strings. The check
 * methods all return true below API level 23 (M) and otherwise ask PermissionChecker. Most request
 * methods combine a persisted first-request flag from PrefHelper with
 * shouldShowRequestPermissionRationale to choose between a system permission request and an alert
 * that sends the user to the app's settings page. requestPermission and checkPermission route a
 * key to those methods, and requiredPermissions builds a "|"-joined list of keys still worth
 * asking for. Nearly every method reads the static MainActivity.inst, so that activity must be set
 * before any call, and results come back through the activity's permission-result callback under
 * the MainActivity request codes passed here.
 */
package com.lordanex.wokkalokkanew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the only fields are constants, so all changing state lives in
 * MainActivity statics and the PrefHelper first-request flags.
 */
public class LocalPermissionsChecker {
    static final String LOG_TAG = "WLLocalPermissionsChecker";
    /**
     * These keys are app-level names, not Android permission strings. The same key selects a case
     * in requestPermission and checkPermission, appears in the output of requiredPermissions, and
     * names the PrefHelper first-request flag for that permission.
     */
    static final String ACCESS_FINE_LOCATION = "Location";
    static final String ACCESS_BACKGROUND_LOCATION = "BackgroundLocation";
    /**
     * No switch case handles this key, so requestPermission throws for it and checkPermission
     * reports true.
     */
    static final String BLUETOOTH = "Bluetooth";
    private static final String BATTERY = "Battery";
    private static final String CAMERA = "Camera";
    private static final String READ_CONTACTS = "ReadContacts";
    private static final String RECORD_AUDIO = "RecordAudio";
    private static final String SIP_VIDEO = "SipVideo";
    private static final String USE_SIP = "Sip";
    /**
     * Counts location as granted only when both fine and coarse are granted. Below M the result
     * stays true because permissions are granted at install time there.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        boolean result = true;
        // The Q-and-later branch and the M-to-P branch make the same two checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * On Q and later, fine, coarse and background location must all be granted; below Q there is
     * no separate background permission, so it returns true.
     */
    public static boolean isBackgroundLocationPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Unlike the Context overload of the fine-location check, this reads MainActivity.inst
            // directly, so the activity must already be set.
            Context context = MainActivity.inst;
            boolean fineLocationGranted = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            boolean coarseLocationGranted = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            boolean backgroundLocationGranted = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            result = fineLocationGranted && coarseLocationGranted && backgroundLocationGranted;
        }
        return result;
    }

    /**
     * Asks for all three location permissions in one request and skips the first-request flag and
     * settings alert. Below Q nothing is requested, so no result callback follows.
     */
    public static void requestBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The request code is shared with requestLocationPermission, so a result handler
            // cannot tell the two apart by code alone. Unlike the other request methods, this one
            // does not touch any first-request flag.
            MainActivity.inst.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MainActivity.LOCATION_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Routes a key to its request method. A key with no case throws IllegalStateException, and a
     * null key makes the string switch throw NullPointerException before any case is tried.
     */
    public static void requestPermission(String permission){
        switch (permission){
            case ACCESS_FINE_LOCATION:
                requestLocationPermission();
                break;
            case ACCESS_BACKGROUND_LOCATION:
                requestBackgroundLocationPermission();
                break;
            case BATTERY:
                requestBatteryPermission();
                break;
            case CAMERA:
                // The camera is requested with CAMERA_PERMISSIONS_REQUEST on this path; other
                // callers of requestCameraPermission pick their own code.
                requestCameraPermission(MainActivity.CAMERA_PERMISSIONS_REQUEST);
                break;
            case READ_EXTERNAL_STORAGE:
                requestExternalStoragePermission();
                break;
            case READ_CONTACTS:
                requestReadContactsPermission();
                break;
            case RECEIVE_SMS:
                requestSMSPermission();
                break;
            case USE_SIP:
                requestSipPermission();
                break;
            case SIP_VIDEO:
                requestSipVideoPermission();
                break;
            case RECORD_AUDIO:
                requestRecordAudioPermission();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + permission);
        }
    }

    /**
     * Routes a key to its check and logs the answer. Unlike requestPermission, unknown keys are
     * not rejected: BackgroundLocation, SMS, Bluetooth and any other string fall to default and
     * report true. A null key still throws NullPointerException from the switch.
     */
    public static boolean checkPermission(String permission){
        boolean result = true;
        switch (permission){
            case ACCESS_FINE_LOCATION:
                result = isLocationPermissionGranted();
                break;
            case BATTERY:
                result = isBatteryPermissionGranted();
                break;
            case CAMERA:
                result = isCameraPermissionGranted();
                break;
            case READ_EXTERNAL_STORAGE:
                result = isExternalStoragePermissionGranted();
                break;
            case READ_CONTACTS:
                result = isReadContactsPermissionGranted();
                break;
            case USE_SIP:
                result = isSipPermissionGranted();
                break;
            case SIP_VIDEO:
                result = isSipVideoPermissionGranted();
                break;
            case RECORD_AUDIO:
                result = isRecordAudioPermissionGranted();
                break;
            default:
                break;
        }

        WLog.d("checkPermission ", "permission" + permission + " is granted " + result);
        return result;
    }

     /**
      * Returns the keys still worth requesting, joined by "|", or an empty string when none
      * qualify. Below M it always returns the empty string. As a side effect it stores isParent in
      * MainActivity.isParent. A permission that is not granted is listed while its first-request
      * flag is still set. Once the flag is cleared, it is listed only for a non-parent caller and
      * only when the system reports that a rationale should be shown.
      */
     public static String requiredPermissions(boolean isParent) {
         List<String>permissionsToRequest = new ArrayList<>();
         MainActivity.isParent = isParent;
         Activity context = MainActivity.inst;

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             // Battery exemption is listed only for non-parent callers and has no first-request
             // flag, so it appears on every call until the app is exempt.
             if(!isBatteryPermissionGranted() && !isParent) permissionsToRequest.add(BATTERY);
             if(!isLocationPermissionGranted()) {
                 boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(ACCESS_FINE_LOCATION);//see getIsFirstPermissionRequest function description
                 WLog.i(LOG_TAG, "requiredPermissions " + Manifest.permission.ACCESS_FINE_LOCATION +" shouldShowRequestPermissionRationale="+context.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)+ " isFirstPermissionRequest=" + isFirstPermissionRequest+ " isParent=" + isParent);

                 if(isFirstPermissionRequest ) {
                     // BackgroundLocation goes into the list before Location, and only on Q or
                     // later when it is not already granted. Example: a non-parent call on Q with
                     // nothing granted, no battery exemption and every flag still set returns
                     // "Battery|BackgroundLocation|Location|ExternalStorage|ReadContacts|Sip".
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isBackgroundLocationPermissionGranted()) permissionsToRequest.add(ACCESS_BACKGROUND_LOCATION);
                     permissionsToRequest.add(ACCESS_FINE_LOCATION);
                 }else{
                     // With the flag cleared, a false rationale is exactly the state the request
                     // methods turn into a settings alert, so the key is left out rather than
                     // listed.
                     if(!isParent && context.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isBackgroundLocationPermissionGranted()) permissionsToRequest.add(ACCESS_BACKGROUND_LOCATION);
                         permissionsToRequest.add(ACCESS_FINE_LOCATION);
                     }
                 }

             }
             if(!isExternalStoragePermissionGranted()) {
                 boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(READ_EXTERNAL_STORAGE);
                 if(isFirstPermissionRequest){
                     permissionsToRequest.add(READ_EXTERNAL_STORAGE);
                 }else{
                     // The rationale here is asked for WRITE_EXTERNAL_STORAGE, while
                     // requestExternalStoragePermission asks it for READ_EXTERNAL_STORAGE.
                     if(!isParent && context.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                         permissionsToRequest.add(READ_EXTERNAL_STORAGE);
                     }
                 }
             }
         // Although it is indented differently, this contacts block is still inside the API level
         // M block, as are the storage and SIP blocks.
         if(!isReadContactsPermissionGranted()) {
             boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(READ_CONTACTS);
             if (isFirstPermissionRequest ) {
                 permissionsToRequest.add(READ_CONTACTS);
             } else {
                 if (!isParent && context.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                     permissionsToRequest.add(READ_CONTACTS);
                 }
             }
         }
             // The SIP check also requires RECORD_AUDIO, so "Sip" is listed when the microphone is
             // missing even if USE_SIP itself is granted. The rationale, however, is asked only
             // for USE_SIP.
             if(!isSipPermissionGranted()) {
                 boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(USE_SIP);
                 if (isFirstPermissionRequest ) {
                     permissionsToRequest.add(USE_SIP);
                 } else {
                     if (!isParent && context.shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP)) {
                         permissionsToRequest.add(USE_SIP);
                     }
                 }
             }
         }

         // StringUtils.join places "|" between keys with none at either end. For example, a single
         // missing key gives just that key.
         if(!permissionsToRequest.isEmpty())
         {
             return StringUtils.join(permissionsToRequest, "|");

         }else{
             return "";
         }
    }

    /**
     * Treats exemption from battery optimizations as a "permission". Below M this setting does not
     * exist, so the method returns true.
     */
    public static boolean isBatteryPermissionGranted() {
        boolean result = true;
        Activity context = MainActivity.inst;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            result = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return result;
    }

    /**
     * Opens the system dialog that asks to exempt this package, and only when the package is not
     * already exempt. No first-request flag, rationale or settings alert is involved, and because
     * it uses startActivity, no permission-result callback reports the outcome.
     */
    public static void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // For this action, the data URI must be "package:" followed by the package name so
                // that the dialog targets this app.
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Checks READ_CONTACTS only, even though the request method below also asks for
     * WRITE_CONTACTS.
     */
    public static boolean isReadContactsPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(MainActivity.inst, Manifest.permission.READ_CONTACTS) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    public static void requestReadContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(READ_CONTACTS);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(READ_CONTACTS) + " context.shouldShowRequestPermissionRationale(permission.READ_CONTACTS=" + context.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS));
            // The alert path needs all three conditions: not granted, asked before (flag cleared),
            // and no rationale to show. This is the state Android leaves after a permanent denial,
            // where a new request would not bring up a dialog, so the user is pointed to settings
            // instead. Every other case, including the very first request and an already granted
            // permission, falls to the request branch.
            if (!isReadContactsPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                String message = "";
                if (!isReadContactsPermissionGranted()) message=message+context.getString(R.string.READ_CONTACTS);
                showAlert(context, message);
            } else {
                // The flag is cleared before requesting, which is what later lets a refused,
                // no-rationale state reach the alert. The shown code only ever sets these flags to
                // false.
                PrefHelper.Companion.setIsFirstPermissionRequest(READ_CONTACTS, false);
                // WRITE_CONTACTS is requested together with READ_CONTACTS. The result arrives
                // under OTHER_PERMISSIONS_REQUEST, a code the audio and SMS requests also use, so
                // the handler cannot tell them apart by code.
                context.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, MainActivity.OTHER_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Uses MainActivity.inst; the Activity overload below lets a caller check against another
     * activity.
     */
    public static boolean isExternalStoragePermissionGranted(){
        return isExternalStoragePermissionGranted(MainActivity.inst);
    }
    /**
     * Requires both WRITE and READ storage, and returns true below M.
     */
    public static boolean isExternalStoragePermissionGranted(Activity context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    public static void requestExternalStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestExternalStoragePermission(MainActivity.inst);
        }
    }
    /**
     * The given activity is used for the rationale, the alert and the request, but the grant
     * checks inside use the no-argument overload, which reads MainActivity.inst.
     */
    public static void requestExternalStoragePermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(READ_EXTERNAL_STORAGE);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(READ_EXTERNAL_STORAGE) + " context.shouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE=" + context.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE));
            if (!isExternalStoragePermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String message = "";
                if (!isExternalStoragePermissionGranted()) message=message+context.getString(R.string.READ_EXTERNAL_STORAGE);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(READ_EXTERNAL_STORAGE, false);
                // Both storage permissions go out in one request, matching the check
                // above, which needs both.
                context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSIONS_REQUEST);
            }
        }
    }
    /**
     * Below M it returns true without reading MainActivity.inst.
     */
    public static boolean isLocationPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = isLocationPermissionGranted(MainActivity.inst);
        }
        return result;
    }
    /**
     * Follows the same flag-and-rationale pattern under the "Location" key and asks only for fine
     * and coarse location. Background access is asked only through
     * requestBackgroundLocationPermission.
     */
    public static void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(ACCESS_FINE_LOCATION);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + isFirstPermissionRequest + " context.shouldShowRequestPermissionRationale(permission.ACCESS_FINE_LOCATION=" + context.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
            if (!isLocationPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                String message = "";
                if (!isLocationPermissionGranted()) message=message+context.getString(R.string.ACCESS_FINE_LOCATION);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(ACCESS_FINE_LOCATION, false);
                // The flag is read back right after it is written, only to be logged.
                boolean isFirstPermissionRequest1 = PrefHelper.Companion.getIsFirstPermissionRequest(ACCESS_FINE_LOCATION);
                WLog.i(LOG_TAG, "requestLocationPermission " + Manifest.permission.ACCESS_FINE_LOCATION +" shouldShowRequestPermissionRationale="+context.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)+ " isFirstPermissionRequest=" + isFirstPermissionRequest1);
                // Both branches send the same two permissions under LOCATION_PERMISSIONS_REQUEST.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    context.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_PERMISSIONS_REQUEST);
                }else{
                    context.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_PERMISSIONS_REQUEST);
                }
            }
        }
    }

    public static boolean isCameraPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = isCameraPermissionGranted(MainActivity.inst);
        }
        return result;
    }


    /**
     * The Context overload lets callers such as requestSipVideoPermission check against their own
     * activity.
     */
    public static boolean isCameraPermissionGranted(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * The "Camera" flag is shared with requestSipVideoPermission, so a video-call request also
     * clears it and sends later camera requests through the rationale test.
     */
    public static void requestCameraPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(CAMERA);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(CAMERA) + " context.shouldShowRequestPermissionRationale(permission.CAMERA=" + context.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
            if (!isCameraPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                String message = "";
                if (!isCameraPermissionGranted()) message=message+context.getString(R.string.CAMERA);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(CAMERA, false);
                context.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            }
        }
    }

    public static boolean isRecordAudioPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = isRecordAudioPermissionGranted(MainActivity.inst);
        }
        return result;
    }

    /**
     * RECORD_AUDIO alone; the SIP and SIP video checks also include this permission.
     */
    public static boolean isRecordAudioPermissionGranted(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
            }
        return result;
    }
    /**
     * The "RecordAudio" flag is shared with the SIP and SIP video requests, which clear it as
     * well.
     */
    public static void requestRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(RECORD_AUDIO);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(RECORD_AUDIO) + " context.shouldShowRequestPermissionRationale(permission.RECORD_AUDIO=" + context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)+" isRecordAudioPermissionGranted()="+isRecordAudioPermissionGranted());
            if (!isRecordAudioPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                String message = "";
                if (!isRecordAudioPermissionGranted()) message=message+context.getString(R.string.RECORD_AUDIO);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(RECORD_AUDIO, false);
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.OTHER_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * SIP counts as granted only when both USE_SIP and RECORD_AUDIO are granted. The Context
     * overload below makes the same two checks on a caller's context.
     */
    public static boolean isSipPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = MainActivity.inst;
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.USE_SIP) == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
            }
        return result;
    }
    /**
     * These keys are declared after their use, but as compile-time constants they still work as
     * case labels in the switches above.
     */
    private static final String RECEIVE_SMS = "SMS";
    private static final String READ_EXTERNAL_STORAGE = "ExternalStorage";

    public static boolean isSipPermissionGranted(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.USE_SIP) == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Shows the alert when either SIP or the microphone is in the not-granted, asked-before,
     * no-rationale state. Otherwise it clears both flags and requests both permissions together.
     */
    public static void requestSipPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(USE_SIP);
            boolean isFirstRecordAudioRequest = PrefHelper.Companion.getIsFirstPermissionRequest(RECORD_AUDIO);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(USE_SIP) + " context.shouldShowRequestPermissionRationale(permission.USE_SIP=" + context.shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP));
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(RECORD_AUDIO) + " context.shouldShowRequestPermissionRationale(permission.RECORD_AUDIO=" + context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)+" isRecordAudioPermissionGranted()="+isRecordAudioPermissionGranted());
            // Example: USE_SIP granted, and RECORD_AUDIO refused earlier with no rationale. The
            // second clause is true, and because isSipPermissionGranted also needs audio, the
            // message becomes the USE_SIP text followed directly by the RECORD_AUDIO text.
            if ((!isSipPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP)) || (!isRecordAudioPermissionGranted() && !isFirstRecordAudioRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
                String message = "";
                if (!isSipPermissionGranted()) message=message+context.getString(R.string.USE_SIP);
                // The texts are appended with no separator between them.
                if (!isRecordAudioPermissionGranted()) message+= context.getString(R.string.RECORD_AUDIO);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(RECORD_AUDIO, false);
                PrefHelper.Companion.setIsFirstPermissionRequest(USE_SIP, false);
                // The result arrives under SIP_PERMISSIONS_REQUEST.
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_SIP}, MainActivity.SIP_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Same pattern under the "SMS" key. checkPermission has no SMS case, so the grant state is
     * read only here, through isReceiveSmsPermissionGranted.
     */
    public static void requestSMSPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            boolean isFirstPermissionRequest = PrefHelper.Companion.getIsFirstPermissionRequest(RECEIVE_SMS);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + PrefHelper.Companion.getIsFirstPermissionRequest(RECEIVE_SMS) + " context.shouldShowRequestPermissionRationale(permission.RECEIVE_SMS=" + context.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS));
            if (!isReceiveSmsPermissionGranted() && !isFirstPermissionRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
                String message = "";
                if (!isReceiveSmsPermissionGranted()) message = message + context.getString(R.string.RECEIVE_SMS);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(RECEIVE_SMS, false);
                context.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, MainActivity.OTHER_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Covers camera, microphone and SIP together, using the given activity for every check,
     * rationale and request. If any one of the three is in the blocked state, every missing one
     * goes into the alert; otherwise all three flags are cleared and one request goes out under
     * VIDEO_CALL_REQUEST.
     */
    public static void requestSipVideoPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isFirstCameraRequest = PrefHelper.Companion.getIsFirstPermissionRequest(CAMERA);//see getIsFirstPermissionRequest function description
            boolean isFirstRecordAudioRequest = PrefHelper.Companion.getIsFirstPermissionRequest(RECORD_AUDIO);
            boolean isFirstSipRequest = PrefHelper.Companion.getIsFirstPermissionRequest(USE_SIP);
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + isFirstCameraRequest + " context.shouldShowRequestPermissionRationale(permission.CAMERA=" + context.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + isFirstRecordAudioRequest + " context.shouldShowRequestPermissionRationale(permission.RECORD_AUDIO=" + context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
            WLog.i(LOG_TAG, "isFirstPermissionRequest = " + isFirstSipRequest + " context.shouldShowRequestPermissionRationale(permission.USE_SIP=" + context.shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP));

            if ((!isCameraPermissionGranted(context) && !isFirstCameraRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) || (!isRecordAudioPermissionGranted(context) && !isFirstRecordAudioRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) || (!isSipPermissionGranted(context) && !isFirstSipRequest && !context.shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP))) {
                String message = "";
                // The texts are added in the order camera, audio, SIP. Because
                // isSipPermissionGranted also needs audio, a missing microphone adds both the
                // audio and the SIP texts.
                if (!isCameraPermissionGranted(context)) message=message+context.getString(R.string.CAMERA);
                if (!isRecordAudioPermissionGranted(context)) message+= context.getString(R.string.RECORD_AUDIO);
                if (!isSipPermissionGranted(context)) message+= context.getString(R.string.USE_SIP);
                showAlert(context, message);
            } else {
                PrefHelper.Companion.setIsFirstPermissionRequest(RECORD_AUDIO, false);
                PrefHelper.Companion.setIsFirstPermissionRequest(CAMERA, false);
                PrefHelper.Companion.setIsFirstPermissionRequest(USE_SIP, false);
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.USE_SIP}, MainActivity.VIDEO_CALL_REQUEST);
            }
        }
    }

    /**
     * Does nothing when the message is null or empty. OK opens this app's details screen in system
     * settings, where permissions can be switched on by hand; Cancel only dismisses the dialog.
     */
    private static void showAlert(Context context, String message) {
        if(message != null && !message.isEmpty()) {
            // The dialog is posted through MainActivity.inst's UI thread but built with the passed
            // context. runOnUiThread runs it at once when already on the UI thread and otherwise
            // queues it, so callers on any thread can use this.
            MainActivity.inst.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.notification_icon)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    // The "package" scheme with this package name points
                                                    // the settings screen at this app.
                                                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                                    intent.setData(uri);
                                                    context.startActivity(intent);
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, null).show();
                        }
                    });
        }
    }

    /**
     * requestPermission reaches this overload for the "SipVideo" key, and it passes
     * MainActivity.inst along.
     */
    public static void requestSipVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestSipVideoPermission(MainActivity.inst);
        }
    }
    public static boolean isSipVideoPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = isSipVideoPermissionGranted(MainActivity.inst);
        }
        return result;
    }
    /**
     * Needs audio, camera and SIP, the same three permissions that the video request asks for.
     */
    public static boolean isSipVideoPermissionGranted(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(context, Manifest.permission.USE_SIP) == PermissionChecker.PERMISSION_GRANTED;
            }
        return result;
    }

    /**
     * Has no Context overload; on M and later it always reads MainActivity.inst.
     */
    public static boolean isReceiveSmsPermissionGranted() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = PermissionChecker.checkSelfPermission(MainActivity.inst, Manifest.permission.RECEIVE_SMS) == PermissionChecker.PERMISSION_GRANTED;
            }
        return result;
    }

    /**
     * Opens the battery-exemption screen and then raises one runtime request with
     * ALL_PERMISSIONS_REQUEST for all listed permissions. It reads and writes no first-request
     * flag, so it never takes the settings-alert path.
     */
    public static void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity context = MainActivity.inst;
            // startActivity does not wait for the user, so the runtime request below is raised
            // right after the battery screen is launched.
            requestBatteryPermission();

            // Storage is asked for as READ only here, WRITE_CONTACTS is included with
            // READ_CONTACTS, and background location is not in this list.
            List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS));
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Passing a zero-length array lets toArray allocate a String array of the right size.
            context.requestPermissions(permissions.toArray(new String[0]), MainActivity.ALL_PERMISSIONS_REQUEST);

        }
    }
}
