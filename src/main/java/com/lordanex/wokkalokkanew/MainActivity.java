/*
 * Hosts the Qt-based interface and connects it to Android, with static entry points that reach the
 * platform through the single live instance held in inst and report back through NativeFunctions
 * callbacks. onCreate sets inst first and then wires up analytics, sign-in clients, the location
 * service, a notification channel and a runtime broadcast receiver. onResume and onPause keep the
 * shared isActive and isForeground flags in step and pass them to the BLE service and the native
 * side through setIsBackground. Activities started for the user set curActivity, which
 * getCurrentActivity reports once and then clears. Results of started activities and permission
 * prompts come back through onActivityResult and onRequestPermissionsResult, which resume the
 * pending flow: photo pick, multi-part SMS, sign-in or location tracking.
 */
package com.lordanex.wokkalokkanew;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.lordanex.wokkalokkanew.ble.BLEService;
import com.lordanex.wokkalokkanew.ble.BLEServiceApi;
import com.lordanex.wokkalokkanew.location.LocationServiceApi;
import com.lordanex.wokkalokkanew.purchasing.Purchaser;
import com.lordanex.wokkalokkanew.sip.SipUtils;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {

  /**
   * The one activity instance used by the static methods. It is set in onCreate and set to null in
   * qtDestroyed. Static calls that dereference it without a null check (sendEvent, openSettings,
   * sendSMS and others) throw NullPointerException when no instance is set. sendScreenView,
   * is24Clock, isInAirplane, getExternalCacheLocation and startSupportChat check for null first.
   */
  public static MainActivity inst = null;
  /**
   * Created in qtLoaded and again after storage permission is granted. setCachedData and
   * getCachedInnerEvents use it without a null check, so event caching needs qtLoaded to have run
   * first.
   */
  public static DBHelper dbHelper;
  private static SipUtils sipUtils;
  /**
   * True between qtLoaded and qtDestroyed. onResume reads it together with qtQuit: qtQuit true
   * while qt is false means the Qt side was torn down but the process is still alive.
   */
  public static boolean qt = false;
  /**
   * Differs from isActive. qtLoaded copies isActive into it, and onResume sets it to true only
   * when Qt has not quit, so it also reflects whether Qt is running. Its value is pushed out
   * through setIsBackground.
   */
  public static boolean isForeground = false;
  public static boolean qtQuit = false;
  public static boolean isActive = false;
  /**
   * Set by openIntent before leaving for a system screen. In watch mode onResume consumes it once
   * to compare the saved connection and airplane state with the current state.
   */
  public static boolean isStartSettingsActivity = false;
  public static Purchaser purchaser;
  /**
   * When true, onStop stops the SIP service each time the activity leaves view.
   */
  public static boolean isParent = false;
  /**
   * onCreate sets this to false. It selects the watch-only paths (back-key swallowing, the restart
   * checks, getDevType, whatAppType), and when true it skips the AppsFlyer and Facebook setup.
   */
  public static boolean isWatchApp =  false;
  /**
   * Gates both BLEServiceApi.setIsForeground in setIsBackground and the process restart in
   * onResume.
   */
  public static boolean bleServiceStarted = false;

  public static String receiverBody = "";
  public static String receiverPhone = "";

  private Tracker mTracker;

  private static boolean toReg = false;

  /**
   * Filled in onCreate; 0 before that. dp is the display density, for example 2.0 on a 320 dpi
   * screen (320 / 160). sp is the pixel size of 1 sp, which includes the user's font scale:
   * density 2.0 with font scale 1.15 gives 2.3.
   */
  static float dp;
  static float sp;

  /**
   * Name of the QML form currently shown, as reported through setQmlForm. Read by
   * dispatchKeyEvent.
   */
  private static String mCurrQmlForm;

  private final static String APP_PREFERENCES = "com.lordanex.wokkalokkanew";
  /**
   * Compared against Build.VERSION.SDK_INT. VK is initialised, and its activity results are
   * handled, only at this API level or higher.
   */
  private static int minVkOsVersion = 16; // android 4.1
  private static int trackingMode = 4;

  static final String LOG_TAG = "WLActivity";

  // PERMISSIONS CONSTS
  public static final int OTHER_PERMISSIONS_REQUEST = 0;
  /**
   * Request codes for permission prompts, some of which are also reused as activity request codes
   * in onActivityResult. Values only need to be unique within each switch, where a repeated case
   * label would not compile.
   */
  public static final int LOCATION_PERMISSIONS_REQUEST = 2;
  public static final int CAMERA_PERMISSIONS_REQUEST = 3;
  public static final int PICKPHOTO_CAMERA_PERMISSIONS_REQUEST = 4;
  public static final int STORAGE_PERMISSIONS_REQUEST = 5;
  public static final int VIDEO_CALL_REQUEST = 6;
  public static final int SEND_SMS_REQUEST = 7;
  public static final int WL_IGNORE_OPTIMIZATION_REQUEST = 10;
  public static final int SIP_PERMISSIONS_REQUEST = 11;
  public static final int ALL_PERMISSIONS_REQUEST = 9;

  /**
   * Shared by pickAttachment and pickPhoto. Both results are handled by the same branch of
   * onActivityResult.
   */
  private final int PICK_IMAGE_REQUEST = 1;
  private final static int PICK_GOOGLE_AUTH = 3;
  /**
   * onActivityResult matches this code and passes the result to VK.onActivityResult.
   */
  public final static int VK_AUTH = 282;


  /**
   * Label of the last activity this class started for the user. getCurrentActivity returns it in
   * place of the real top activity, once, and then empties it.
   */
  private static String curActivity;
  /**
   * Loaded from preferences in onCreate and changed by setInvis. Marked volatile so that writes
   * from other threads are seen here.
   */
  public volatile boolean invis = false;
  /**
   * Target file for a camera capture. It is set by pickPhoto only when the Pictures/lordanex
   * folder exists or can be created, and it is read when the PICK_IMAGE_REQUEST result arrives.
   */
  String photoPath;

  // PURCHASINGS CONSTS
  public final static int PURCHASING_BUY = 0x1000;
  public final static int PURCHASING_BUY1 = 0x1001;
  public final static int PURCHASING_BUY2 = 0x1002;
  public final static int PURCHASING_BUY3 = 0x1003;

  /**
   * Built in initLoginWay during onCreate. googleLogin and googleLogout return silently while it
   * is still null.
   */
  private static GoogleSignInClient googleSignInClient;
  private static SmsRetrieverClient retrieverClient;

  private boolean isLocationPermissionGranted = false;

  private final static String ACTION = "android.provider.Telephony.SMS_RECEIVED";
  private boolean bound = false;

  private KeyboardHeightProvider keyboardProv;
  public static final String ADD_DEVICE_MESSAGE = "massageAddDevice";
  private static AppEventsLogger fbLogger;

  /**
   * Stores the install referrer string. sendScreenView attaches it to the next screen view as
   * campaign parameters and then clears it, so each referrer is reported once.
   */
  private BroadcastReceiver referrerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      referrer = intent.getStringExtra("referrer");
    }
  };


  /**
   * Scans the running services and matches them by fully qualified class name. It returns false
   * when no entry matches.
   */
  public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
    ActivityManager manager = (ActivityManager) context.getSystemService(
        Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  private OneTimeWorkRequest oneTimeWorkRequest;

  /**
   * Cancels the unique work chain registered under this tag, including any reminders in a chain
   * started by startMessageWorker that have not fired yet.
   */
  public static void stopMessageWorker(String tag) {
    WorkManager.getInstance(inst).cancelUniqueWork(tag);
  }

  /**
   * Expects JSON with the keys canActivated, messageText, notificationTitle, notificationMessage
   * and picture. A missing key or malformed JSON throws JSONException, which is caught below and
   * logged, and then nothing is enqueued. A false canActivated returns before any work is built.
   */
  public static void startMessageWorker(String tag, String messagesJson){
    try {
      JSONObject jo = new JSONObject(messagesJson);

      if (!jo.getBoolean("canActivated"))
        return;
      Data messages = new Data.Builder()
          .putString("messageText", jo.getString("messageText"))
          .putString("notificationTitle", jo.getString("notificationTitle"))
          .putString("notificationMessage", jo.getString("notificationMessage"))
          .putString("picture", jo.getString("picture"))
          .build();

      // Only the add-device tag schedules work; any other tag falls through and enqueues nothing.
      // All five delays are computed here from the hour at the time of this call. Because the
      // requests are chained with then(), each one waits for the one before it to finish.
      if (ADD_DEVICE_MESSAGE.equals(tag)) {
        int csHours = 2;
        int csHours1 = 4;
        int csHours2 = 72;
        int csHours3 = 168; // - week
        int csHours4 = 336; // - 2 weeks

        OneTimeWorkRequest oneTimeWorkRequest0 = new OneTimeWorkRequest.Builder(LordaNexWorkManager.class)
            .setInitialDelay(calcPushInterval(csHours), TimeUnit.HOURS)
            .setInputData(messages)
            .build();
        OneTimeWorkRequest oneTimeWorkRequest1 = new OneTimeWorkRequest.Builder(LordaNexWorkManager.class)
            .setInitialDelay(calcPushInterval(csHours1), TimeUnit.HOURS)
            .setInputData(messages)
            .build();
        OneTimeWorkRequest oneTimeWorkRequest2 = new OneTimeWorkRequest.Builder(LordaNexWorkManager.class)
            .setInitialDelay(calcPushInterval(csHours2), TimeUnit.HOURS)
            .setInputData(messages)
            .build();
        OneTimeWorkRequest oneTimeWorkRequest3 = new OneTimeWorkRequest.Builder(LordaNexWorkManager.class)
            .setInitialDelay(calcPushInterval(csHours3), TimeUnit.HOURS)
            .setInputData(messages)
            .build();

        // Uses the 336 hours as given, without passing them through calcPushInterval, so this step
        // gets no night shift.
        OneTimeWorkRequest oneTimeWorkRequest4 = new OneTimeWorkRequest.Builder(LordaNexWorkManager.class)
            .setInitialDelay(csHours4, TimeUnit.HOURS)
            .setInputData(messages)
            .build();

        // All five requests run under one unique name, the tag. That is what lets
        // stopMessageWorker(tag) cancel whatever part of the chain is left.
        WorkContinuation workContinuation = WorkManager.getInstance(inst)
            .beginUniqueWork(
                tag,
                ExistingWorkPolicy.KEEP, // -- если очередь есть , то остается и старт игнорится
                oneTimeWorkRequest0
            );

        workContinuation
            .then(oneTimeWorkRequest1)
            .then(oneTimeWorkRequest2)
            .then(oneTimeWorkRequest3)
            .then(oneTimeWorkRequest4)
        .enqueue();
      }

    } catch (Exception e) {
      // Any failure, whether from parsing or from building the work, is only logged. The caller
      // gets no signal.
      WLog.e(LOG_TAG, e);
    }
  }

  /**
   * Picks the delay for one reminder so that it fires between 10:00 and 21:59 local time; a night
   * hour, 22 to 9, moves 12 hours into that window. Examples: at 09:xx with csHours 2 the target
   * is 11, so 2 is returned; at 23:xx with csHours 4 the target is 27 % 24 = 3, so 4 + 12 = 16 is
   * returned and the reminder fires around 15:xx.
   */
  private static int calcPushInterval(int csHours) {
    // ищем текущее значение часов и для нужного времени работы

    int wakeUpTime = 10; // после этого часа можно показывать
    int sleepTime = 22; // с этого часа показывать нельзя

    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Wraps past midnight. For multi-day delays the result is just the current hour again: at
    // 23:xx, csHours 168 gives (23 + 168) % 24 = 23, which is night, so 180 is returned.
    int futureHour = (hour + csHours) % 24;

    // Adding 12 moves every night hour into the window: 22 becomes 10 and 9 becomes 21, both in
    // 10..21.
    if (futureHour >= wakeUpTime && futureHour < sleepTime) {
      return csHours;
    }
    // если интервал попадает на ночное время - сдвигаем
    return csHours + 12;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean granted;
    switch (requestCode) {
      case LOCATION_PERMISSIONS_REQUEST:
        // If request is cancelled, the result arrays are empty.

        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A mode above 0 means tracking is on. The service is started only if the first result is
        // granted and tracking is on. Any other outcome stops it, so a denial also stops a service
        // that was already running.
        int trackMode = PrefHelper.Companion.getMode();
        if (granted && trackMode > 0) {
          LocationServiceApi.startLocationService(inst);
        } else {
          LocationServiceApi.stopLocationService(inst);
        }
        break;
      // Continues the selectPhoto flow, which asked for camera permission before opening the
      // picker.
      case PICKPHOTO_CAMERA_PERMISSIONS_REQUEST:
        if(LocalPermissionsChecker.isCameraPermissionGranted()){
          inst.pickPhoto();
        }
        break;
      case SIP_PERMISSIONS_REQUEST:
        if(LocalPermissionsChecker.isSipPermissionGranted()){
          SipUtils.startSipService(inst);
        }
        break;
      // Rebuilds dbHelper once storage access is granted.
      case STORAGE_PERMISSIONS_REQUEST:
        if(LocalPermissionsChecker.isExternalStoragePermissionGranted()){
          dbHelper = DBHelper.instance(inst);
          initLog();
        }
        break;
      case ALL_PERMISSIONS_REQUEST:
        WLog.i(LOG_TAG, "ALL_PERMISSIONS_REQUEST");
        break;
      case 333:

        int byteForLog = grantResults[0];
    }

    // Builds a '|'-joined list of permission names and an all-granted flag for the native side,
    // for every request code including those handled above. For permissions A and B with results
    // GRANTED and DENIED, str is "A|B" and allGranted is false. Once allGranted turns false it
    // stays false. With an empty array, str is "" and allGranted is true. grantResults is indexed
    // by the permission index, so both arrays are expected to have the same length.
    String str = "";
    boolean allGranted = true;
    if (permissions != null) {
      for ( int ix = 0; ix < permissions.length; ix++) {
        if (ix == 0 ) {
          str = permissions[ix];
        } else {
          str += "|" + permissions[ix];
        }
        if (allGranted) {
          if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
            allGranted = true;
          } else {
            allGranted = false;
          }
        } else {
          allGranted = false;
        }
      }
    }

    NativeFunctions.evaluatePermissionRequest(allGranted, str);
  }

  /**
   * Posts the native onCreate callback to the UI thread, so it may be called from any thread.
   */
  static public void qtCreated() {
    inst.runOnUiThread(
        new Runnable() {
          public void run() {
            NativeFunctions.onCreate();
          }
        }
    );
  }

  /**
   * Runs on the UI thread. It clears the Qt flags, sends the background state through
   * setIsBackground while inst is still set, drops inst, and then ends the process.
   */
  static public void qtDestroyed() {
    inst.runOnUiThread(
        new Runnable() {
          public void run() {
            NativeFunctions.onDestroy();
            qt = false;
            qtQuit = true;
            isForeground = false;
            inst.setIsBackground();
            inst = null;
            System.exit(0);
            Runtime.getRuntime().exit(0);
          }
        }
    );
  }

  /**
   * Reports the global GPS-enabled state to the native side. Both calls here go through the same
   * Utils check.
   */
  static public void contactsLoaded(){
    WLog.i(LOG_TAG, "isLocationPermissionGranted "+isGpsEnabled());
    Boolean connectionStatus = checkGpsStatus(inst);
    NativeFunctions.pushGpsStatus(connectionStatus);
  }

  /**
   * Called once the Qt side is ready. It sets the flags before setIsBackground so the native side
   * gets the right foreground state: if the activity was already paused, isActive is false and
   * background init runs. It then creates dbHelper and registers the FCM token only when one is
   * available.
   */
  static public void qtLoaded() {
    WLog.i(LOG_TAG, "QT Loaded");
    qt = true;
    qtQuit = false;
    isForeground = isActive;
    inst.setIsBackground();
    dbHelper = DBHelper.instance(inst);
    String token = FirebaseInstanceId.getInstance().getToken();
    WLog.i(LOG_TAG,"SET FCM TOKEN qtLoaded token: "+ token);
    if (token != null){
      NativeFunctions.registerFirebaseToken(token);
    }

    Intent intent = inst.getIntent();
    // Skips the launch extras when the task was reopened from recents, so an old form or URL from
    // the original launch intent is not opened again.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      inst.parseIntent(intent);
    }
    // The Play version check is done only in the phone build.
    if (!isWatchApp) {
      Utils.Companion.getInstance(inst).getPlayVersion(inst);
    }
  }

  //  Метод трека экрана
  private String referrer;
  /**
   * Returns silently when no instance exists. mTracker is set in onCreate after the restart
   * branch, so it is only there once onCreate has run to the end.
   */
  public static void sendScreenView(String screenName) {
    if (inst == null) {
      return;
    }
    inst.mTracker.setScreenName(screenName);
    Map<String, String> params = null;
    if (inst.referrer == null) {
      params = new HitBuilders.ScreenViewBuilder().build();
    } else {
      params = new HitBuilders
          .ScreenViewBuilder()
          .setCampaignParamsFromUrl(inst.referrer)
          .build();
    }
    inst.mTracker.send(params);
    inst.referrer = null;
  }

  //  Метод для отсылки ивента с меткой
  public static void sendEvent(String category, String action, String label) {
    // No null check on inst or mTracker, so calling this before onCreate has finished throws
    // NullPointerException.
    inst.mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .setLabel(label)
        .build());
  }

  //  Метод для отсылки ивента без метки
  public static void sendEvent(String category, String action) {
    inst.mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action)
        .build());
  }

  /**
   * Sends the named event with an empty value map.
   */
  static public void afEvent(String event_name) {
    AppsFlyerLib.getInstance().trackEvent(inst, event_name, new HashMap<String, Object>());
  }

  /**
   * price must parse as a double (NumberFormatException otherwise), and currency must be an ISO
   * 4217 code, or Currency.getInstance throws. fbLogger is set only in the non-watch setup of
   * onCreate. AppsFlyer gets revenue in hundredths, rounded to an int; "1.15" gives 115.
   */
  static public void afRevenueEvent(String price, String currency, String type, String key) {
    Bundle params = new Bundle();
    params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type);
    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, key);
    params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);

    fbLogger.logPurchase(BigDecimal.valueOf(Double.valueOf(price)), Currency.getInstance(currency), params);

    Map<String, Object> eventValue = new HashMap<String, Object>();
    // Math.round is needed because 1.15 * 100 is 114.99999999999999 as a double, so a plain cast
    // would give 114.
    eventValue.put(AFInAppEventParameterName.REVENUE, (int) Math.round(Double.valueOf(price) * 100));
    eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, type);
    eventValue.put(AFInAppEventParameterName.CONTENT_ID, key);
    eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
    AppsFlyerLib.getInstance().trackEvent(inst, AFInAppEventType.PURCHASE, eventValue);
  }


  @Override
  public void onNewIntent(Intent intent) {
    Log.e("xzxz","----//* onNewIntent start...");
    super.onNewIntent(intent);
    // Passes the new intent through the same routing used for the launch intent in qtLoaded.
    parseIntent(intent);
  }

  /**
   * Routes an intent in one of two ways. A qmlForm extra opens that form with params, which
   * default to "". Otherwise a data URI is passed on as a URL. Extras are removed from
   * getIntent(), the intent qtLoaded reads. onNewIntent does not replace that intent here, so the
   * intent passed in keeps its extras.
   */
  private void parseIntent(Intent intent) {
    Log.e("xzxz","----// parseIntent");
    String qmlForm = intent.getStringExtra("qmlForm");
    String params = "";
    if (intent.hasExtra("params")) {
      params = intent.getStringExtra("params");
    }
    WLog.i(LOG_TAG, "parseintent qmlForm = " + qmlForm + " params = " + params);
    if (qmlForm != null) {
      NativeFunctions.showForm(qmlForm, params);
      this.getIntent().removeExtra("qmlForm");
      if (intent.hasExtra("params")) {
        this.getIntent().removeExtra("params");
      }
    } else {
      Uri data = intent.getData();
      if (data != null) {
        NativeFunctions.activateURL(data.toString());
      } else {
        String callerLogin = intent.getStringExtra("caller_login");
        String callerName =intent.getStringExtra("caller_name");
        String callerPhoto = intent.getStringExtra("caller_photo");
      }
    }
  }

  //  Плотность экрана для qml
  public static float getDP() {
    // Returns 0 until onCreate has filled the value.
    return dp;
  }

  public static float getSP() {
    return sp;
  }

  //  Функция для вывода информации в консоль
  public static void writeToDebug(String s) {
    Log.d("WLActivity", s);
  }

  //  Функция берет регион девайса(для отображения стран)
  public static String getSystemRegion() {
    Locale l;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      l = inst.getResources().getConfiguration().getLocales().get(0);
    } else {
      l = inst.getResources().getConfiguration().locale;
    }

    String country = l.getCountry();
    if (country.equals("")) {
      if (l.getLanguage().equals("")) {
        country = "JP";
      } else {
        country = l.getLanguage();
      }
    }

    writeToDebug("ANDROID.getSystemRegion: " + country);
    return country;
  }

  public static String getDevType() {
    if (isWatchApp)
      return "AndroidWatch";
    return "Android";
  }

  /**
   * Avoids repeating the maker's name. Manufacturer "Maker" with model "Maker Phone 5" returns
   * "Maker Phone 5", while model "P5" returns "Maker P5". startsWith is case-sensitive, so "maker
   * P5" would still get the prefix.
   */
  public static String getModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return model;
    }

    return manufacturer + " " + model;
  }

  public static String getOsVersion() {
    // Maps the SDK level to a release name through compareVersion, which returns "" for levels
    // outside 16 to 28.
    return compareVersion(Build.VERSION.SDK_INT);
  }

  public static boolean isGpsEnabled(){
    return Utils.Companion.isGlobalGpsEnabled(inst);
  }

  public static boolean is24Clock(){
    if (inst == null) {
      // Without an instance there is no context to read the setting from, so it defaults to the
      // 24-hour clock.
      return true;
    } else {
      return DateFormat.is24HourFormat(inst);
    }
  }

  //  Функция для отрытия настроек
  public static void openSettings(String activity) {
    // Only "contacts" and "geo" are handled; any other value does nothing. "contacts" opens this
    // app's details page, where permissions can be changed.
    if (activity.equals("contacts")) {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + inst.getPackageName()));
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      curActivity = "SETTINGS";
      inst.startActivity(intent);
    }
    if (activity.equals("geo")) {
      curActivity = "GEO";
      inst.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
  }

  /**
   * Saves the airplane-mode and connection state before leaving. In watch mode, onResume compares
   * them on return and restarts if either has changed. The state is saved even when the activity
   * name matches none of the cases below.
   */
  public static void openIntent(String activity, Context cntxt) {
    isStartSettingsActivity = true;
    PrefHelper.Companion.setPlaneModeStatus(isInAirplane());
    boolean connection = getConnectionStatus(cntxt);
    PrefHelper.Companion.setConnStatus(connection);

    if (activity.equals("call_log")) {
      Intent callLogIntent = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
      curActivity = "CALL";
      inst.startActivity(callLogIntent);
    }
    if (activity.equals("create_contact")) {
      Intent createContact = new Intent(Intent.ACTION_INSERT);
      createContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
      curActivity = "CONTACT";
      inst.startActivity(createContact);
    }
    if (activity.equals("main_settings")) {
      curActivity = "SETTINGS";
      inst.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
    if (activity.equals("contacts_list")) {
      Intent contactsIntent = new Intent(Intent.ACTION_VIEW);
      contactsIntent.setData(ContactsContract.Contacts.CONTENT_URI);
      curActivity = "CONTACT_LIST";
      inst.startActivity(contactsIntent);
    }
  }

  /**
   * Reports the top activity of this app's first task on API 23 and later, or of the first running
   * task before that. If curActivity is set, that label wins and is cleared. For example, right
   * after openDailer it returns "DIALER" once, and the next call returns the real class name.
   */
  private String getCurrentActivity() {
    ComponentName cn = null;
    ActivityManager am = (ActivityManager) inst.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        cn = am.getAppTasks().get(0).getTaskInfo().topActivity;
      } else {
        cn = (am.getRunningTasks(1)).get(0).topActivity;
      }
    }

    String topActivity = null;
    if (cn != null) {
      topActivity = cn.getClassName();
      WLog.d(LOG_TAG, "topActivity =  " + topActivity);
    } else  {
      topActivity = null;
    }
    if (StringUtils.isNotEmpty(curActivity)) {
      topActivity = curActivity;
      curActivity = "";
    }
    return topActivity;
  }

  @Override
  protected void onDestroy() {
    WLog.d(LOG_TAG, "MainActivity destroy");
    // Cleanup failures are caught and logged, so the process exit below still runs.
    try {
      if (keyboardProv != null) {
        keyboardProv.close();
      }
      BeaconMonitor.stop();
    } catch (Exception e) {
      WLog.e(LOG_TAG, e);
    }
    System.exit(0);
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Ловим нажатие на аппаратную кнопку назад и... ничего не делаем
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isWatchApp && mCurrQmlForm != null && mCurrQmlForm.equals("main_form")) {

      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  private void startLocationWorkers(){
  // Loops over indexes 0 to 14 and cancels four unique work names for each, from
  // locationSenderRequest0 up to newLocationWorkerRequest14. It enqueues nothing.
  for (int i = 0; i < 15; i++ ) {
      startSenderWorker(i);
    }
  }

  /**
   * Cancelling a name that has no work is a no-op for WorkManager, so this can run on every index.
   */
  private void startSenderWorker(int index){
    WorkManager.getInstance(this).cancelUniqueWork("locationSenderRequest" + index);
    WorkManager.getInstance(this).cancelUniqueWork("newLocationSenderRequest" + index);
    WorkManager.getInstance(this).cancelUniqueWork("locationWorkerRequest" + index);
    WorkManager.getInstance(this).cancelUniqueWork("newLocationWorkerRequest" + index);
  }

  public static Boolean checkGpsStatus(Context contect){
   // Same check as isGpsEnabled, but takes an explicit context so it can be used before inst is
   // set.
   return Utils.Companion.isGlobalGpsEnabled(contect);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Must come first, because the rest of onCreate and the static helpers it calls dereference
    // inst.
    inst = this;
    isWatchApp = false;

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    purchaser = Purchaser.Companion.getInstance(inst);
    // Pending subscription purchases are completed before the rest of the setup.
    purchaser.completePendingSubsPurchase();

    // ========= Далее блок для перезапуска для инициализации обновленного ГугВоча =========
    initLog();
    // Relaunch path, taken only in watch mode when the restart flag is set. The flag is cleared
    // first so that the new process does not loop. The relaunch is scheduled 500 ms ahead with an
    // RTC alarm, the process exits, and the rest of onCreate is skipped.
    boolean restartOnResume = isWatchApp && PrefHelper.Companion.getNeedRestart();
    WLog.d(LOG_TAG, "needRestart= " + restartOnResume);
    if (restartOnResume) {
      PrefHelper.Companion.setNeedRestart(false);
      Intent mStartActivity = new Intent(inst, MainActivity.class);
      // The same request code and FLAG_CANCEL_CURRENT are used in onResume, so a relaunch that is
      // still pending gets replaced rather than added to.
      int mPendingIntentId = 123456;
      PendingIntent mPendingIntent = PendingIntent.getActivity(inst, mPendingIntentId, mStartActivity,
          PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager mgr = (AlarmManager) inst.getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
      System.exit(0);
      return;
    }  // ========= Далее инициализация =========

//    Создание единственного трекера
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.getApplication());
    mTracker = analytics.newTracker(R.xml.global_tracker);

//    Включаем возможность анализировать идентификатор рекламы пользователя
    mTracker.enableAdvertisingIdCollection(true);
    // Registered at runtime, so the referrer is caught only while this activity's registration is
    // live.
    registerReceiver(referrerReceiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"));

    String path = inst.getApplicationInfo().dataDir + "/lib";
    WLog.d(LOG_TAG, "Lib path = " + path);

    invis = PrefHelper.Companion.getInvis();

    //  Создание StatusBar
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window w = getWindow();
      // Lets the layout draw under a fully transparent status bar. isStatusBar reports the same
      // API 21 condition to the UI.
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.setStatusBarColor(0x00000000);
      AndroidBug5497Workaround.assistActivity(inst);
    }

    retrieverClient = SmsRetriever.getClient(inst);

    dp = getResources().getDisplayMetrics().density;
    sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f, inst.getResources().getDisplayMetrics());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only from API 26. The method checks the level again itself.
      createNotificationChannel();
    }

//    Определяем наличие открытой клавы
    keyboardProv = new KeyboardHeightProvider(inst);

    // Attribution and Facebook event logging are set up only for the phone build, which is also
    // the only place fbLogger gets assigned.
    if (!isWatchApp) {
      AppsFlyerLib.getInstance().sendPushNotificationData(inst);
      AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
      AppEventsLogger.activateApp(this.getApplication());
      fbLogger = AppEventsLogger.newLogger(this);
    }

    initLoginWay();
      int trackMode = PrefHelper.Companion.getMode();

    // Starts location tracking only when GPS is on, location permission is held and the tracking
    // mode is above 0. Otherwise it stops the service, so a service left running from before is
    // shut down when any of the three is missing.
    if (isGpsEnabled()
        && LocalPermissionsChecker.isLocationPermissionGranted(inst)
        && trackMode > 0) {
          LocationServiceApi.startLocationService(inst);
    }
    else {
      LocationServiceApi.stopLocationService(inst);
    }
    WLog.d(LOG_TAG, "-----// BuildConfig isWAtch=" + isWatchApp);
    WLog.d(LOG_TAG, "-----// BuildConfig isGpsEnabled=" + isGpsEnabled());
    WLog.d(LOG_TAG, "-----// BuildConfig isLocationPermissionGranted=" + LocalPermissionsChecker.isLocationPermissionGranted(inst));
    WLog.d(LOG_TAG, "-----// BuildConfig trackMode=" + trackMode);

    // Kept for onStop, which stops the SIP service for parent accounts.
    sipUtils = SipUtils.getSipUtils(MainActivity.inst);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      registerBootReceiver();
    }
  }

  /**
   * The filter mixes system actions (boot, shutdown, location providers, Bluetooth state) with
   * this app's own BLE and service actions. RECEIVER_NOT_EXPORTED keeps other apps from sending to
   * it, while this app's broadcasts still arrive.
   */
  private void registerBootReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
      filter.addAction("android.intent.action.BOOT_COMPLETED");
      filter.addAction("android.intent.action.QUICKBOOT_POWERON");
      filter.addAction("com.htc.intent.action.QUICKBOOT_POWERON");
      filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
      filter.addAction("android.intent.action.ACTION_SHUTDOWN");
      filter.addAction("android.intent.action.REBOOT");
      filter.addAction("android.location.PROVIDERS_CHANGED");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_CONNECT");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_DISCONNECT");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_FOUND");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_LOST");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_ACCEPT");
      filter.addAction("com.lordanex.wokkalokkanew.action.BLE_ACCEPT_NEW");
      filter.addAction("com.lordanex.wokkalokkanew.action.BATTERY_LEVEL");
      filter.addAction("com.lordanex.wokkalokkanew.action.WARNING");
      filter.addAction("com.lordanex.wokkalokkanew.action.RESTART_BLE_SERVICE");
      filter.addAction("com.lordanex.wokkalokkanew.action.STOP_BLE_SERVICE");
      filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

      BootReceiver bootReceiver  = new BootReceiver();
      try{
        unregisterReceiver(bootReceiver);
        WLog.d(LOG_TAG, "UNRegisterReceiver bootReceiver ");
      } catch(IllegalArgumentException e){
      }
      WLog.d(LOG_TAG, "RegisterReceiver bootReceiver ");
      ContextCompat.registerReceiver(this, bootReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void initLoginWay() {
    WLog.d(LOG_TAG, "-----  initLoginWay  -----");

    // The ID token is requested for the server client ID stored in resources. googleAuth later
    // forwards it as IdToken.
    String serverClientId = getResources().getString(R.string.oauth_client_id);

    GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(serverClientId)
        .build();

    googleSignInClient = GoogleSignIn.getClient(this, options);

    // VK is initialised only on API 16 and later. The VK result branch in onActivityResult checks
    // the same level.
    if (Build.VERSION.SDK_INT >= minVkOsVersion) {
      VK.initialize(inst);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    WLog.d(LOG_TAG, "-----  START  -----");
  }

  /**
   * The BLE service hears about the state only once it has been started. The native side always
   * gets either foreground or background init.
   */
  private void setIsBackground() {
    if (bleServiceStarted) {
      BLEServiceApi.setIsForeground(this, isForeground);
    }
    if (isForeground) {
      NativeFunctions.initFgr();
    } else {
      NativeFunctions.initBgr();
    }
  }

  @Override
  protected void onPause () {
    super.onPause();
    // Both flags drop together here. Only onResume and qtLoaded raise them again.
    isActive = false;
    isForeground = false;

    // Computed only for the log line below.
    boolean bleServiceRunning = Utils.Companion.isMyServiceRunning(BLEService.class, inst);
    WLog.i(LOG_TAG, "-----  PAUSE  -----bleServiceStarted=" + bleServiceStarted + " " + bleServiceRunning +
        " isForeground=" + isForeground);

    setIsBackground();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActive = true;
    boolean restartOnResume = false;
    // In the watch build, after returning from a screen opened by openIntent, the app relaunches
    // if the connection or airplane state differs from what was saved. For example, saved
    // connection true and current connection false leads to a relaunch 500 ms later and a process
    // exit.
    if (isWatchApp) {
      if (isStartSettingsActivity) {
        isStartSettingsActivity = false;
        boolean prevConnection = PrefHelper.Companion.getConnStatus();
        boolean planeMode = PrefHelper.Companion.getPlaneModeStatus();
        boolean connection = getConnectionStatus(inst);
        WLog.d(LOG_TAG, "OnResume connectionStatus=" + connection);
        if (prevConnection !=  connection || !(planeMode == isInAirplane())) {
          restartOnResume = true;
        }
        if (restartOnResume) {
          Intent mStartActivity = new Intent(inst, MainActivity.class);
          int mPendingIntentId = 123456;
          PendingIntent mPendingIntent = PendingIntent.getActivity(inst, mPendingIntentId, mStartActivity,
              PendingIntent.FLAG_CANCEL_CURRENT);
          AlarmManager mgr = (AlarmManager) inst.getSystemService(Context.ALARM_SERVICE);
          mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
          System.exit(0);
          return;
        }
      }
    }

    // The Qt side quit while the process lived on. A restart is scheduled 100 ms out only if the
    // BLE service had been started. Otherwise nothing happens and isForeground stays false.
    if (qtQuit && !qt){
      if (bleServiceStarted) {
        WLog.i(LOG_TAG, "-----  RESTART  -----qtQuit = "+qtQuit);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 98789, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
      }
    } else {
      isForeground = true;
      setIsBackground();
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    WLog.d(LOG_TAG, "MainActivity stop");
    // Parent accounts stop the SIP service each time the activity is no longer visible.
    if (isParent) {
      sipUtils.stopService();
    }
  }

  public static boolean getConnectionStatus(Context cntxt) {
    return Utils.Companion.getConnectionStatus(cntxt);
  }


  /**
   * The path is worked out once and stored in preferences, and later calls return the stored
   * value. The default is the app's databases folder with the file lordanex.sqlite3. The log line
   * runs only on that first call.
   */
  public static String getDbPath() {
    String dbPath = PrefHelper.Companion.getDbPath();
    if (dbPath != null) {
      return dbPath;
    } else {
      File dbFile = inst.getDatabasePath("lordanex.sqlite3");

      dbPath = dbFile.getPath();
    }
    WLog.i(LOG_TAG, "dbPath = " + dbPath);
    PrefHelper.Companion.setDbPath(dbPath);

    return dbPath;
  }

  /**
   * Uses the stored choice when there is one. Otherwise it picks the cache folder with the most
   * free space. It returns null when there is no instance, no cache folder, or
   * getExternalCacheDirs returns null.
   */
  public static String getExternalCacheLocation() {
    String externalCacheLocation = PrefHelper.Companion.getExtCacheLocation();
    if (externalCacheLocation != null) {
      WLog.i(LOG_TAG, "externalCacheLocation from settings " + externalCacheLocation);
      return externalCacheLocation;
    }
    if (inst == null) {
      return null;
    }
    File externalCacheDir = inst.getExternalCacheDir();
    File cacheDir = inst.getCacheDir();

    if (externalCacheDir == null && cacheDir == null) {
      return null;
    }
    // After this step cacheDir is non-null: the external folder wins if the internal one is
    // missing or has less free space.
    if (externalCacheDir != null && (cacheDir == null || externalCacheDir.getFreeSpace() > cacheDir.getFreeSpace())) {
      cacheDir = externalCacheDir;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      File[] dirs = inst.getExternalCacheDirs();
      if (dirs == null) {
        return null;
      }
      // Removable volumes can take over, and they also win ties because of <=. Internal 1 GB,
      // external 3 GB and removable 5 GB gives the removable folder.
      for (int i = 0; i < dirs.length; ++i) {
        if ( dirs[i] != null) {
          if (Environment.isExternalStorageRemovable(dirs[i])) {
            if (cacheDir.getFreeSpace() <= dirs[i].getFreeSpace()) {
              cacheDir = dirs[i];
            }
          }
        }
      }
    }

    externalCacheLocation = cacheDir.getAbsolutePath();
    PrefHelper.Companion.setExtCacheLocation(externalCacheLocation);
    return externalCacheLocation;
  }

  /**
   * Plain delegates to Utils.Companion, kept so callers of this class have one place to reach
   * them.
   */
  public static Contact[] readContactsFromPhone() {
    return Utils.Companion.readContactsFromPhone();
  }

  public static void saveAuth(Context cntxt, String login, String regInfo) {
    Utils.Companion.saveAuth(cntxt, login, regInfo);
  }

  public static int getStatusBarHeight() {
    return Utils.Companion.getStatusBarHeight();
  }

  public static int getNavigationBarHeight() {
    return Utils.Companion.getNavigationBarHeight();
  }

  public static int getScreenHeight() {
    return Utils.Companion.getScreenHeight();
  }

  public static int getScreenWidth(){
    return Utils.Companion.getScreenWidth();
  }

  public static boolean getBatteryCharging() {
    return Utils.Companion.getBatteryCharging();
  }

  public static int getBatteryLevel() {
    return Utils.Companion.getBatteryLevel();
  }

  //  Функция возвращает наличие статус бара в зависимости от версии андроида
  public static boolean isStatusBar() {
    // True from API 21, the same condition onCreate uses to make the status bar transparent.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  //  Открытие дайлера
  public static int openDailer() {
    // Despite the name, this opens the call log view. The return value is always 0.
    Intent callLogIntent = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
    curActivity = "DIALER";
    inst.startActivity(callLogIntent);
    return 0;
  }

  //  Открытие создание контакта
  public static int createContact() {
    Intent createContact = new Intent(Intent.ACTION_INSERT);
    createContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
    curActivity = "CONTACT";
    inst.startActivity(createContact);
    return 0;
  }

//  Функция отправки месседжа (SMS/MMS)
  public static void sendSMS(String number, String text) {
    // '#' separates SMS parts. "a#b" gives two parts, which are sent one by one through
    // SendSmsActivity. String.split drops trailing empty strings, so "a#" gives one part and the
    // whole text "a#" goes to the composer. "#a" gives two parts, the first one empty.
    final String[] messages = text.split("#");
    if (messages.length > 1) {
      sendOneSms(number, messages, 0);
    } else {
      Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
      smsIntent.putExtra("sms_body", text);
      curActivity = "SMS";
      inst.startActivity(smsIntent);
      // Reports success as soon as the composer is opened, before the user actually sends
      // anything.
      NativeFunctions.successfulSmsSending();
    }
  }

  /**
   * Sends the full array together with the index of the part to send. onActivityResult reads
   * current, number and messages back from the result extras to decide whether to send the next
   * part.
   */
  private static void sendOneSms(String number, String[] messages, int current) {
    Intent smsIntent = new Intent(inst, SendSmsActivity.class);
    smsIntent.putExtra("messages", messages);
    smsIntent.putExtra("number", number);
    smsIntent.putExtra("current", current);
    curActivity = "SMS";
    inst.startActivityForResult(smsIntent, SEND_SMS_REQUEST);
  }

  public static void shareFromAnyApp(String text) {
    WLog.i(LOG_TAG, "Share from any app");

    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Wokka Lokka");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
    curActivity = "APP";
    inst.startActivity(Intent.createChooser(sharingIntent, inst.getString(R.string.share_using)));
  }

  public static void createPhoneContact(String name, String phoneNumber) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // Index 0, where the raw-contact insert sits in the batch. The two data rows reference it
    // through withValueBackReference, so the new raw contact's ID fills RAW_CONTACT_ID.
    int rawContactID = ops.size();

    // Adding insert operation to operations list
    // to insert a new raw contact in the table ContactsContract.RawContacts
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
        .withValue(RawContacts.ACCOUNT_TYPE, null)
        .withValue(RawContacts.ACCOUNT_NAME, null)
        .build());

    // Adding insert operation to operations list
    // to insert display name in the table ContactsContract.Data
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.DISPLAY_NAME, name)
        .build());

    // Adding insert operation to operations list
    // to insert Phone Number in the table ContactsContract.Data
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, phoneNumber)
        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
        .build());

    // A failure, such as missing contacts permission, is only logged, and the caller gets no
    // result.
    try {
      // Executing all the insert operations as a single database transaction
      inst.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    } catch (Exception e) {
      WLog.e(LOG_TAG, e);
    }
  }

  /**
   * Saves the flag and starts or stops location tracking to match: invisible stops it, visible
   * starts it.
   */
  public static void setInvis(boolean v) {
    inst.invis = v;
    PrefHelper.Companion.setInvis(v);
    if (v) {
      LocationServiceApi.stopLocationService(inst);
    } else {
      LocationServiceApi.startLocationService(inst);
    }
  }

//  Функция для понимания где находится приложение
  public static void setQmlForm(String qmlForm) {
    Log.e("WLActivity", "---// mainActivity setQmlForm form= " + qmlForm);
    mCurrQmlForm = qmlForm;
  }

  public static boolean isInAirplane() {
    if (inst == null) {
      return false;
    } else {
      // Airplane mode is read from Settings.Global on API 17 and later and from Settings.System
      // before that. A missing value counts as off.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt(inst.getContentResolver(),
          Settings.Global.AIRPLANE_MODE_ON, 0) != 0
          : Settings.System.getInt(inst.getContentResolver(),
              Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
  }

  public static String sendReport() {
    // Returns only the log file name; nothing is sent from here.
    return WLog.fileName;
  }

  private static void createZip() {
  }

  public static void selectAttachment() {
    inst.pickAttachment();
  }

  /**
   * Creates the documents folder if needed but writes to name exactly as given, so callers pass a
   * full path such as WLog.cachedContactsFilename. The old file is deleted first, so the content
   * is replaced rather than appended. I/O errors are logged and the file may be left empty.
   */
  public static void setCachedInfo(final String info, final String name) {
    String dir = WLog.documentsPath;
    File d = new File(dir);

    if (!d.exists()) {
      d.mkdirs();
    }

    File cachedContactsFileInf = new File(name);
    cachedContactsFileInf.delete();

    try {
      cachedContactsFileInf.createNewFile();
      try (FileOutputStream fOut = new FileOutputStream(cachedContactsFileInf);
           OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
        myOutWriter.append(info);
      }
    } catch (IOException e) {
      WLog.e(LOG_TAG, e);
    }
  }

  public static String getCachedInfo(final String name) {
    File cachedContactsFile = new File(name);

    StringBuilder text = new StringBuilder();

    // Joins the lines with '\n' and always adds a trailing one, so "a\nb" comes back as "a\nb\n".
    // A missing or unreadable file returns "".
    try (BufferedReader br = new BufferedReader(new FileReader(cachedContactsFile))) {
      String line;

      while ((line = br.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }
      return text.toString();
    } catch (IOException e) {
      WLog.e(LOG_TAG, e);
    }

    return "";
  }

  /**
   * Kind "contact" writes to the cached contacts file. Kind "event" applies a database operation
   * named in the JSON: save, deleteOne (by innerid) or deleteAll. An unknown operation throws and
   * is logged, and any other kind is ignored.
   */
  public static void setCachedData(String data, String kind) {
    if ("contact".equals(kind)) {
      setCachedInfo(data, WLog.cachedContactsFilename);
    } else if ("event".equals(kind)) {
      try {
        JSONObject data2 = new JSONObject(data);
        if ("save".equals(data2.get("operation"))) {
          dbHelper.storeInnerEvent(data2);
        } else if ("deleteOne".equals(data2.get("operation"))) {
          dbHelper.removeEvent(data2.getString("innerid"));
        } else if ("deleteAll".equals(data2.get("operation"))) {
          dbHelper.removeAllInnerEvents();
        } else {
          throw new RuntimeException("DB operation not defined!");
        }
      } catch (Exception e) {
        WLog.e(LOG_TAG, e);
      }
    }
  }

  /**
   * Returns "" for unknown types and when there are no stored events.
   */
  public static String getCachedInnerEvents(String type) {
    if ("contact".equals(type)) {
      return getCachedInfo(WLog.cachedContactsFilename);
    } else if ("event".equals(type)) {
      JSONObject locations = dbHelper.getAllInnerEvents();
      if (locations == null) {
        return "";
      }
      return locations.toString();
    }

    return "";
  }

  public static void openTelegramByScheme(){
    String URL = "https://play.google.com/store/apps/details?id=org.telegram.messenger&referrer=Telegram";
    // The tg: link opens the messenger app when one is installed. If no app handles it,
    // startActivity throws ActivityNotFoundException and the store page is opened instead.
    try {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=ExampleSupportChat"));
      curActivity = "TELEGRAM";
      inst.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(URL));
      curActivity = "TELEGRAM";
      inst.startActivity(intent);
    }
  }

//  Запрос разрешения к камере и выбор фото
  public static void selectPhoto() {
    // Without camera permission it asks first. onRequestPermissionsResult then calls pickPhoto
    // once the permission is granted.
    if(LocalPermissionsChecker.isCameraPermissionGranted()){
      inst.pickPhoto();
    } else {
      LocalPermissionsChecker.requestCameraPermission(MainActivity.PICKPHOTO_CAMERA_PERMISSIONS_REQUEST);
    }
  }

//  В зависимости действий выбора фото выставляются различные интенты
  private void pickAttachment() {
    // A plain gallery pick. The result comes back under PICK_IMAGE_REQUEST as a content URI.
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    curActivity = "PICK_IMAGE";
    startActivityForResult(intent, PICK_IMAGE_REQUEST);
  }

  /**
   * Builds one package-targeted intent per gallery or camera app. The last one becomes the
   * chooser's main intent and the rest are shown as extra entries. The camera writes to
   * Pictures/lordanex/pick.jpg through the FileProvider, whose authority must match the provider
   * declared for the app.
   */
  private void pickPhoto() {
    List<Intent> intentList = new ArrayList<Intent>();

    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    addIntentsToList(intentList, pickIntent);

    File photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"lordanex");
    if (photoDirectory.exists() || photoDirectory.mkdirs()) {
      File file = new File(photoDirectory, "pick.jpg");
      photoPath = file.getPath();

      WLog.i(LOG_TAG, "photo path "+file.toString());
      Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.lordanex.wokkalokkanew.provider", file));
      addIntentsToList(intentList, takePhotoIntent);
    }

    Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size()-1), "Выберите фотографию");
    // EXTRA_INITIAL_INTENTS takes a Parcelable array, so the remaining targeted intents are
    // converted with toArray.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

    curActivity = "PICK_IMAGE";
    startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST);
  }

  /**
   * Adds one copy of the intent per resolving activity, each pinned to that activity's package. An
   * app with two matching activities therefore gets two entries with the same package.
   */
  private void addIntentsToList(List<Intent> list, Intent intent) {
    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
    for (ResolveInfo resolveInfo : resInfo) {
      String packageName = resolveInfo.activityInfo.packageName;
      Intent targetedIntent = new Intent(intent);
      targetedIntent.setPackage(packageName);
      list.add(targetedIntent);
    }
  }

  public static void googleLogin() {
    // Starts an asynchronous sign-out first; it is not awaited before the sign-in intent is
    // launched.
    googleLogout();

    if (googleSignInClient == null) return;
    Intent signInIntent = googleSignInClient.getSignInIntent();
    curActivity = "PICK_GOOGLE_AUTH";
    inst.startActivityForResult(signInIntent, PICK_GOOGLE_AUTH);
  }

  public static void fbLogin() {
  }

  public static void vkLogin() {
    // Requests phone, email and offline scopes. The result is handled in onActivityResult under
    // VK_AUTH.
    VK.login(inst, Arrays.asList(VKScope.PHONE, VKScope.EMAIL, VKScope.OFFLINE));
  }

  public static void googlePlayRating() {
    try {
      // The market: link needs a store app. Without one, ActivityNotFoundException leads to the
      // web page instead.
      Uri uri = Uri.parse("market://details?id=" + inst.getPackageName());
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
      curActivity = "GOOGLE_MARKET";
      inst.startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + inst.getPackageName());
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
      curActivity = "GOOGLE_MARKET";
      inst.startActivity(goToMarket);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    WLog.i(LOG_TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);

    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case PICK_GOOGLE_AUTH:
        super.onActivityResult(requestCode, resultCode, data);
        WLog.i(LOG_TAG, "PICK_GOOGLE_AUTH " + resultCode + " <> " + RESULT_OK);
        // A successful task is handled at once. Otherwise a listener waits for completion and
        // passes the account to googleAuth. ApiException is only logged in both cases, and a
        // cancelled sign-in does nothing.
        if (resultCode == RESULT_OK) {
          try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            if (task.isSuccessful()) {
              GoogleSignInAccount acct = task.getResult(ApiException.class);
              googleAuth(acct);
            } else {
              task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                  try {
                    GoogleSignInAccount acct = task.getResult(ApiException.class);
                    googleAuth(acct);
                  } catch (ApiException e) {
                    WLog.e(LOG_TAG, e);
                  }
                }
              });
            }
          } catch (ApiException e) {
            WLog.e(LOG_TAG, e);
          }
        }
        break;
      case VK_AUTH:
        WLog.i(LOG_TAG, "onActivityResult VK" + " requestCode = [" + requestCode + "] resultCode = [" + resultCode + "] data = [" + data + "]");
        if (Build.VERSION.SDK_INT >= minVkOsVersion) {
          // Only a successful login is acted on; failures are ignored.
          VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(@NonNull VKAccessToken vkAccessToken) {
              vkAuth(vkAccessToken);
            }

            @Override
            public void onLoginFailed(int i) {

            }
          });
        }
        break;
      case SEND_SMS_REQUEST:
        if (resultCode == RESULT_OK) {
          Bundle smsExtras = data.getExtras();
          int getted = smsExtras != null ? smsExtras.getInt("current") : -1;
          String numberFromIntent = smsExtras != null ? smsExtras.getString("number") : null;
          String[] messagesFromIntent = smsExtras != null ? smsExtras.getStringArray("messages") : new String[0];
          // Continues the multi-part send started by sendSMS. For messages a and b, a returned
          // current of 1 sends part 1, and a returned 2 reports success. Only RESULT_OK continues,
          // so a cancelled part stops the sequence without reporting.
          if (getted < (messagesFromIntent == null ? 0 : messagesFromIntent.length)) {
            MainActivity.sendOneSms(numberFromIntent, messagesFromIntent, getted);
          } else {
            NativeFunctions.successfulSmsSending();
          }
        }

        break;
      case PURCHASING_BUY:
      case PURCHASING_BUY1:
      case PURCHASING_BUY2:
      case PURCHASING_BUY3:

        // Purchase results are only logged here, one line per extra.
        Bundle bents = data.getExtras();
        if (bents != null) {
          for (String key : bents.keySet()) {
            WLog.i(LOG_TAG, "onActivityResult PURCHASING extra " + key + " : " + (bents.get(key) != null ? bents.get(key) : "NULL"));
          }
        }
        Bundle extras = data.getExtras();
        if (extras != null) {
          for (String key : extras.keySet()) {
            WLog.i(LOG_TAG, "onActivityResult PURCHASING extra " + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
          }
        }

        break;
      case LOCATION_PERMISSIONS_REQUEST:

        // Mirrors the permission-result path: tracking runs only with permission and a mode above
        // 0, and otherwise it is stopped.
        if (resultCode == RESULT_OK) {
          boolean isGpsEnabled = PrefHelper.Companion.getMode() > 0;
          if(LocalPermissionsChecker.isLocationPermissionGranted() && isGpsEnabled){
            LocationServiceApi.startLocationService(inst);
          } else {
            LocationServiceApi.stopLocationService(inst);
          }
        }
        break;
      case STORAGE_PERMISSIONS_REQUEST:
        if(LocalPermissionsChecker.isExternalStoragePermissionGranted()){
          dbHelper = DBHelper.instance(inst);
          initLog();
        }
        break;
      case PICKPHOTO_CAMERA_PERMISSIONS_REQUEST:
        if(LocalPermissionsChecker.isCameraPermissionGranted()){
          inst.pickPhoto();
        }
        // далее обрабатывается выбранное фото
      case PICK_IMAGE_REQUEST:
        // Three result shapes are handled. No data means the camera wrote to photoPath: the image
        // is rotated upright and reported. A data URI is resolved to a file path and reported
        // without rotation. Extras with a bitmap are saved to photoPath, then rotated and reported
        // if the file exists.
        if (resultCode == RESULT_OK) {
          if (data == null) {
            if (photoPath == null) {
              return;
            }
            prepare(photoPath);
            NativeFunctions.onPhotoSelect(photoPath);
            return;
          }
          Uri pickedUri = data.getData();
          // The gallery case. The content URI is turned into a file path through the MediaStore
          // DATA column.
          if (pickedUri != null) {
            WLog.i(LOG_TAG, "getted url: " + pickedUri);
            NativeFunctions.onPhotoSelect(getRealPathFromURI(pickedUri));
            return;
          }
          if (photoPath == null) {
            return;
          }
          // A camera that returns only a "data" bitmap gets that bitmap written to photoPath as a
          // JPEG.
          if (data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            WLog.i(LOG_TAG, "getted bitmap: " + bitmap);
            saveBitmap(bitmap, photoPath);
          }
          if (!new File(photoPath).exists()) {
            WLog.e(LOG_TAG, "Photo not exists");
            return;
          }
          prepare(photoPath);
          NativeFunctions.onPhotoSelect(photoPath);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  void initLog() {
  }

  public static void googleLogout() {
    if (googleSignInClient == null) return;
    googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(@NonNull Task<Void> task) {
      }
    });
  }

  private void googleAuth(GoogleSignInAccount acct) {
    // The login is "google_" followed by the account ID, for example "google_123". Id is stored as
    // a string and IdToken as the requested server token.
    final String login = "google_" + acct.getId();

    JSONObject jo = new JSONObject();
    try {
      jo.put("login", login);
      jo.put("source", "google");
      jo.put("Id", acct.getId());
      jo.put("IdToken", acct.getIdToken());
    } catch (JSONException e) {
      WLog.e(LOG_TAG, e);
    }

    authAccount(login, jo.toString());
  }

  private void vkAuth(VKAccessToken vkAccessToken) {
    // The login is "vk_" followed by the numeric user ID, for example "vk_42". Here Id is stored
    // as a number and IdToken is the access token.
    final String login = "vk_" + Integer.toString(vkAccessToken.getUserId());

    JSONObject jo = new JSONObject();
    try {
      jo.put("login", login);
      jo.put("source", "vk");
      jo.put("Id", vkAccessToken.getUserId());
      jo.put("IdToken", vkAccessToken.getAccessToken());
    } catch (JSONException e) {
      WLog.e(LOG_TAG, e);
    }

    authAccount(login, jo.toString());
  }

  private void authAccount(String login, String regInfo) {
    WLog.i(LOG_TAG, "authAccount with login: " + login);
    // Both sign-in paths end here and pass login plus the JSON registration info to the native
    // side.
    NativeFunctions.registrateWithToken(login, regInfo);
  }


  /**
   * Overwrites the file with a JPEG at quality 100. Any failure, including a null bitmap, is
   * logged, and the stream is still closed in finally.
   */
  private void saveBitmap(Bitmap bitmap, String photoPath) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(photoPath);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

    } catch (Exception e) {
      WLog.e(LOG_TAG, e);
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        WLog.e(LOG_TAG, e);
        e.printStackTrace();
      }
    }
  }

  private void prepare(String photoPath) {
    if (photoPath != null) {
      ExifInterface ei;
      try {
        ei = new ExifInterface(photoPath);
      } catch (IOException e) {
        return;
      }
      // Only the 90, 180 and 270 rotations are applied. Flipped, transposed and undefined
      // orientations leave the file unchanged.
      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
      WLog.i(LOG_TAG, "Orientation: " + orientation);
      // The image is re-encoded through Bitmap.compress, which writes no EXIF orientation, so
      // viewers will not rotate the corrected pixels again.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          rotateImage(photoPath, 90f);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          rotateImage(photoPath, 180f);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          rotateImage(photoPath, 270f);
          break;
        default:
          // ничего не делаем
      }

    }
  }

  private void rotateImage(String src, float degree) {

    WLog.i(LOG_TAG, "Rotating " + degree);
    // create a matrix object
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);

    // Decodes the whole image into memory. createBitmap then builds a rotated copy with filtering
    // on, and that copy replaces the file.
    Bitmap bmpOriginal = BitmapFactory.decodeFile(src);
    // create a new bitmap from the original using the matrix to transform the result
    Bitmap newBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
    saveBitmap(newBitmap, src);
  }

  /**
   * Reads the DATA column of the first row. The cursor is closed in finally even when the lookup
   * throws.
   */
  public String getRealPathFromURI (Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = { MediaStore.Images.Media.DATA };
      cursor = getContentResolver().query(contentUri,  proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static void startSupportChat(String name, String email, String phoneNumber) {
      if (inst == null) {
          return;
      }
      // Passes the user's name, email and phone to the chat SDK before opening its chat screen.
      VisitorInfo info = new VisitorInfo.Builder()
              .name(name)
              .email(email)
              .phoneNumber(phoneNumber)
              .build();
      ZopimChat.setVisitorInfo(info);
      curActivity = "ZOPIM";
      inst.startActivity(new Intent(inst, ZopimChatActivity.class));
  }

  public static void setSpeakerphone(boolean isOn) {
    AudioManager am = (AudioManager) inst.getSystemService(Context.AUDIO_SERVICE);
    am.setSpeakerphoneOn(isOn);
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      String CHANNEL_ID = getString(R.string.channel_id);

      int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
      // Calling this again with the same channel ID on each onCreate is accepted by
      // NotificationManager and does not create a duplicate.
      NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
      mChannel.setDescription(description);
      // Register the channel with the system
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  public static void onBleSelect(String bleMac) {
    // Reports a selected device as if it had been detected, using the MAC address for both
    // identifiers and zeros for the numeric fields.
    NativeFunctions.onBeaconDetected(bleMac, bleMac, 0, 0, 0.0);
  }
  public static int whatAppType() {
    // 1 for the watch build, 0 for the phone build.
    return isWatchApp ? 1 : 0;
  }


  /**
   * Maps an SDK level to a release name: 23 gives "6.0" and 20 gives "4.4W". Levels outside 16 to
   * 28, such as 29, give "".
   */
  private static String compareVersion (int version){
    String verText = "";
    switch(version) {
      case 28:
        verText = "9.0";
        break;
      case 27:
        verText = "8.1";
        break;
      case 26:
        verText = "8.0";
        break;
      case 25:
        verText = "7.1.1";
        break;
      case 24:
        verText = "7.0";
        break;
      case 23:
        verText = "6.0";
        break;
      case 22:
        verText = "5.1";
        break;
      case 21:
        verText = "5.0";
        break;
      case 20:
        verText = "4.4W";
        break;
      case 19:
        verText = "4.4";
        break;
      case 18:
        verText = "4.3";
        break;
      case 17:
        verText = "4.2";
        break;
      case 16:
        verText = "4.1";
        break;
    }
    return verText;
  }
}
