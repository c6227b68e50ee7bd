/*
 * Starts MainActivity through TestApp and checks what the app hands the native side, as recorded
 * in ShadowNativeFunctions.calls. At startup initFgr() must be the next-to-last call, and a pause
 * followed by a resume must add exactly initBgr() and then initFgr().
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordanex.wokkalokkanew.nativelib.ShadowNativeFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        ActivityController<MainActivity> app = TestApp.start();

        System.out.println("MainActivity resumed: " + MainActivity.isActive + ", qt loaded: " + MainActivity.qt);
        for (String call : ShadowNativeFunctions.calls) {
            System.out.println("  native <- " + call);
        }
        // The started activity must be the one stored in MainActivity.inst, which the static
        // helpers read.
        assertEquals(app.get(), MainActivity.inst);
        assertTrue(TestApp.called("onCreate()"));
        // The check looks at the call before the last, so one more native call may follow
        // initFgr() at startup.
        assertEquals("initFgr()", ShadowNativeFunctions.calls.get(ShadowNativeFunctions.calls.size() - 2));
    }

    @Test
    public void pauseAndResumeTellBackgroundAndForeground() {
        ActivityController<MainActivity> app = TestApp.start();
        // Clearing the list first leaves only the calls made by the pause and the resume.
        ShadowNativeFunctions.calls.clear();

        app.pause();
        app.resume();

        assertEquals("[initBgr(), initFgr()]", ShadowNativeFunctions.calls.toString());
    }
}
