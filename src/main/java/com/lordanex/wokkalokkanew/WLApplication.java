/*
 * Application class that sets up process-wide state before any activity runs. It clears cached
 * files and opens the shared and secure preference stores. It initializes Firebase, badges, the
 * two broadcast receivers, beacon monitoring and AppMetrica. Other classes can read the context,
 * preferences and assets from its static fields. It also supplies the WorkManager configuration,
 * forwards low-memory events to native code when MainActivity.qt is set, can redirect logcat to a
 * file on external storage, and reports the build version code.
 */
package com.lordanex.wokkalokkanew;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lordanex.wokkalokkanew.badge.Badge;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.qtproject.qt5.android.bindings.QtApplication;

public class WLApplication extends QtApplication implements Configuration.Provider {
    static final String TAG = "WLApplication";

    /**
     * Set in onCreate; getBuildVersion reads this field, so it needs onCreate to have run first.
     */
    public static Application context;
    public static SharedPreferences preferences;
    public static SecurePreferences securePreferences;

    public static AssetManager amr;

    public void onCreate() {
        super.onCreate();

        WLog.d(TAG, "App started up");

        // Assigned first so the cache and preference code below can use the static field.
        context = this;
        try{
            String[] children = context.getCacheDir().list();
            if(children != null && children.length > 0) {
                for (String aChildren : children) {
                    File temp = new File(context.getCacheDir(), aChildren);
                    // Only plain files directly inside the cache directory are removed;
                    // subdirectories and their contents stay.
                    if (temp.isFile()) {
                        temp.delete();
                    }
                }
            }
            // The preference file is named after the package and is private to this app.
            preferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        }
        catch (Exception e){
            WLog.e(TAG, e);
        }
        try {
            // Stays null where the key store refuses; PrefHelper then keeps the secrets in plain
            // preferences.
            securePreferences = new SecurePreferences(context);
        }
        catch (Exception e){
            WLog.e(TAG, e);
        }

        amr = context.getAssets();
        FirebaseApp.initializeApp(context);

        Badge.init(this);

        String login = preferences.getString("login", null);
        // Crashlytics reports are tagged with the saved login only when one is stored and
        // non-empty.
        if(login != null && login.length() > 0){
            FirebaseCrashlytics.getInstance().setUserId(login);
        }

        // ACTION_BATTERY_CHANGED reaches only receivers registered in code, not ones declared in
        // the manifest; from Android 7 on, so does CONNECTIVITY_CHANGE.
        this.registerReceiver(new BatteryReceiver(),
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.registerReceiver(new ProvidersReceiver(),
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        BeaconMonitor.init(this);

        // AppMetrica SDK.
        String appMetricaKey = "YOUR_APPMETRICA_API_KEY";
        WLog.d(TAG, "appMetricaKey = " + appMetricaKey);
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(appMetricaKey).build();
        YandexMetrica.activate(getApplicationContext(), config);

        YandexMetrica.enableActivityAutoTracking(context);
    }

    public static void startLogRecord() {
        try {
            Log.v("xzxz", "--//startLogRecord... ");

            File SDCardRoot = Environment.getExternalStorageDirectory();
            File folder = new File(SDCardRoot.getAbsolutePath() + "/Documents");
            folder.mkdirs();

            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                if (listOfFiles != null && listOfFiles.length > 1) {
                    // Sorts by modification time, oldest first, so the deletion loop below reaches
                    // the oldest files first.
                    Arrays.sort(listOfFiles, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                return -1;
                            } else if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                // Keep at most 5 files, oldest first; "wllog" files are never removed
                int cntToSave = listOfFiles.length;
                for (int i = 0; i < listOfFiles.length; i++) {
                    File file = listOfFiles[i];
                    Log.v("xzxz", "--//sLR logfile- " + file.getName());
                    // With eight files and none named wllog, the three oldest are deleted and five
                    // remain; the new log file created below makes six.
                    if (cntToSave > 5 && !file.getName().contains("wllog")) {
                        file.delete();
                        cntToSave--;
                    }
                }
            }
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss_SSS");
            String date = dateFormat.format(currentTime);
            // The file name holds the start time to the millisecond, so each call writes to its
            // own file.
            File f = new File(folder, "WL_logcat_" + date + ".txt");

            String cmd = "logcat -c";
            // Clears the existing log buffer, then a second logcat process writes the ongoing log
            // to the file with timestamps. Neither process is waited for, and an error starting
            // one is only printed.
            Runtime.getRuntime().exec(cmd);

            cmd = "logcat -v time -f " + f.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        WLog.d(TAG, "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WLog.d(TAG, "onLowMemory");

        try{
            // Native code is called only when MainActivity.qt is set, as InnerEvent also does.
            if(MainActivity.qt){
                NativeFunctions.onLowMemory();
            }
        }
        catch (Exception e){
            WLog.e(TAG, e);
        }
    }

    public static String getBuildVersion(){
        String result = "";
        try {
            // Appending the int versionCode to the empty string turns it into text; when the
            // package is not found, the empty string is returned.
            result += context.getApplicationContext()
                    .getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e){ }
        return result;
    }

    /**
     * WorkManager initializes on demand from this configuration.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are installed here, before any class in them can be loaded.
        MultiDex.install(this);
    }
}
