package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android and the Qt side do, and prints what it handed to the native side.
 * The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAndTellsTheNativeSide() {
        ShadowNativeFunctions.reset();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity.qtCreated();
        MainActivity.qtLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("MainActivity resumed: " + MainActivity.isActive
                + ", qt loaded: " + MainActivity.qt + ", foreground: " + MainActivity.isForeground);
        for (String call : ShadowNativeFunctions.calls) {
            System.out.println("  native <- " + call);
        }
        assertTrue(MainActivity.isForeground);
        assertTrue(ShadowNativeFunctions.calls.contains("onCreate()"));
        assertTrue(ShadowNativeFunctions.calls.contains("initFgr()"));
    }
}
