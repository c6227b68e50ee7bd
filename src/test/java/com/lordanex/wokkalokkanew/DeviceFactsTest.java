/*
 * Checks the device facts that MainActivity and WLApplication expose on a Robolectric device fixed
 * by the qualifiers: English in GB, 360 by 640 dp at xhdpi. Build values are set through
 * ShadowBuild before the app starts. Battery facts come from ACTION_BATTERY_CHANGED broadcasts and
 * only take effect once TestApp.idle() has run the receivers.
 */
package com.lordanex.wokkalokkanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB-w360dp-h640dp-xhdpi")
public class DeviceFactsTest {

    @Test
    public void factsForTheUi() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 3");
        TestApp.start();
        // Status 2 is BatteryManager.BATTERY_STATUS_CHARGING.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("status", 2));
        TestApp.idle();

        assertEquals("Google Pixel 3", MainActivity.getModel());
        assertEquals("GB", MainActivity.getSystemRegion());
        assertEquals(2.0f, MainActivity.getDP(), 0.001f);
        assertEquals(720, MainActivity.getScreenWidth());
        // xhdpi gives a density of 2, so 360 by 640 dp is 720 by 1280 pixels.
        assertEquals(1280, MainActivity.getScreenHeight());
        assertEquals(42, MainActivity.getBatteryLevel());
        assertTrue(MainActivity.getBatteryCharging());
        assertFalse(MainActivity.isInAirplane());
        assertEquals(0, MainActivity.whatAppType());
        assertEquals("1027", WLApplication.getBuildVersion());
        assertTrue(MainActivity.getDbPath().endsWith("lordanex.sqlite3"));
        assertTrue(MainActivity.isStatusBar());
    }

    @Test
    public void modelAndVersionRules() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel 3");
        // A model that already starts with the manufacturer is not prefixed a second time.
        assertEquals("Google Pixel 3", MainActivity.getModel());
        ShadowBuild.setManufacturer("google");
        // The check is case-sensitive, so "google" does not match "Google Pixel 3" and is
        // prefixed.
        assertEquals("google Google Pixel 3", MainActivity.getModel());
        // API levels outside 16 to 28 have no release string.
        assertEquals("", MainActivity.getOsVersion());
    }

    @Test
    public void batteryKeepsTheLastLevelAndFullCountsAsCharging() {
        TestApp.start();
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("status", 3));
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 0).putExtra("status", 5));
        TestApp.idle();

        assertEquals(30, MainActivity.getBatteryLevel());
        // The later broadcast's level of 0 does not replace 30, and its status of 5,
        // BATTERY_STATUS_FULL, still reads as charging.
        assertTrue(MainActivity.getBatteryCharging());
    }

    @Test
    public void airplaneModeAndStoredPaths() {
        TestApp.start();
        Settings.Global.putInt(TestApp.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(MainActivity.isInAirplane());

        String cache = MainActivity.getExternalCacheLocation();
        // Reading the external cache location also stores it in PrefHelper.
        assertEquals(cache, PrefHelper.Companion.getExtCacheLocation());
        PrefHelper.Companion.setDbPath("/stored/db");
        // A database path stored in PrefHelper is returned in place of the default path.
        assertEquals("/stored/db", MainActivity.getDbPath());
    }

    @Test
    @Config(qualifiers = "ru")
    public void regionFallsBackToLanguage() {
        TestApp.start();
        // A locale without a country gives the language code instead.
        assertEquals("ru", MainActivity.getSystemRegion());
    }
}
