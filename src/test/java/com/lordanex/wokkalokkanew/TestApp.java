package com.lordanex.wokkalokkanew;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;

import com.lordanex.wokkalokkanew.location.LocationUtils;
import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android and the Qt side do, for the tests. */
final class TestApp {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> start() {
        ShadowNativeFunctions.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity.qtCreated();
        MainActivity.qtLoaded();
        idle();
        return controller;
    }

    /**
     * Robolectric gives each test a new Application but keeps statics; the tracking singleton is
     * dropped so that, as in a new process, it is made with this test's Application.
     */
    static void newTrackingProcess() {
        ReflectionHelpers.setStaticField(LocationUtils.class, "instance", null);
    }

    static void gps(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work on other threads, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A content provider that answers each query with the rows set for its URI. */
    public static class Rows extends ContentProvider {
        static final Map<Uri, Cursor> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows.get(uri); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static void rows(Uri uri, Cursor cursor) {
        Rows.rows.put(uri, cursor);
        Robolectric.setupContentProvider(Rows.class, uri.getAuthority());
    }

    static boolean called(String call) {
        return ShadowNativeFunctions.calls.contains(call);
    }
}
