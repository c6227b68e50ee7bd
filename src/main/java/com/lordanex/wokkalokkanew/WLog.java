/*
 * Sends log messages to logcat and, when IS_WRITE_TO_FILE is set, appends them with a timestamp to
 * a text file in the external Documents folder. Exceptions are passed to the crash-log helper in
 * Utils before their stack trace is logged as an error. The other path fields are shared locations
 * for cached data and exported logs.
 */
package com.lordanex.wokkalokkanew;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WLog {
    public static final boolean LOGCAT_OUT = true;    // включены если true
    /**
     * Not final, so file logging can be switched on at run time.
     */
    public static boolean IS_WRITE_TO_FILE = false; // пишем лог в файл если true
    public static final String TAG = "WLTracker";
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized writeLog.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Paths are computed once, when the class loads.
     */
    public static String fileName = Environment.getExternalStorageDirectory() + "/Documents/wllog.txt";
    public static String fileName2 = Environment.getExternalStorageDirectory() + "/Documents/wllog2.txt";
    public static String zipFileName = Environment.getExternalStorageDirectory() + "/Documents/log.zip";
    public static String documentsPath = Environment.getExternalStorageDirectory() + "/Documents/";
    public static String cachedContactsFilename = Environment.getExternalStorageDirectory() + "/Documents/cachedContacts.txt";
    public static String cachedEventsFilename = Environment.getExternalStorageDirectory() + "/Documents/cachedEvents.txt";
    public static String cachedEventsTablename = "wlevents";
    public static String cachedDataFilename = Environment.getExternalStorageDirectory() + "/Documents/cachedData.txt";

    public static void d(String TAG, String msg){
        if(LOGCAT_OUT){
            Log.d(TAG, msg);
        }
        if(IS_WRITE_TO_FILE)
            writeLog(TAG, msg);
    }
    public static void i(String TAG, String msg){
        if(LOGCAT_OUT){
            Log.i(TAG, msg);
        }
        if(IS_WRITE_TO_FILE)
            writeLog(TAG, msg);
    }
    public static void e(String TAG, String msg){
        if(LOGCAT_OUT){
            Log.e(TAG, msg);
        }
        if(IS_WRITE_TO_FILE)
            writeLog(TAG, msg);
    }
    /**
     * The stack trace string carries the type, message and cause chain, so it ends up as a single
     * error entry.
     */
    public static void e(String TAG, Exception ex){
        Utils.Companion.firebaseCrashlyticsLog(ex);
        e(TAG, Log.getStackTraceString(ex));
    }

    // Synchronized: threads share the one date format, and the file is closed even when a write
    // fails.
    private static synchronized void writeLog(String TAG, String msg) {

        // Opens in append mode on each call; any failure is swallowed so logging never throws into
        // the caller.
        try (FileWriter fwrite = new FileWriter(fileName, true)) {
            fwrite.write(dateFormat.format(new Date()) + " " + TAG + ": " + msg + "\r\n");
            fwrite.flush();
        }catch (Throwable th) {
        }
    }

    /**
     * Goes only to logcat under the fixed TAG and ignores IS_WRITE_TO_FILE.
     */
    public static void write(String mes){
        Log.d(TAG,mes);
    }
}
